/*
 * Turns subscription text into a deduplicated list of proxy nodes for the trojan, hysteria2 and
 * anytls schemes. parse first calls unwrap to get plain URI lines, then walks each line, skipping
 * comments and metadata entries, and passes the rest to parseNode. parseNode validates the URI and
 * its query and builds a JSON outbound object. A bad line throws InvalidNode through fail, which
 * becomes a numbered error message without stopping the import. Each node id is a SHA-256 of the
 * provider id and a key-sorted serialization of the outbound, and a region is guessed from the
 * label.
 */
package com.garlaza.app

import java.net.IDN
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Parses subscription text into proxy nodes. */
object SubscriptionParser {
    /**
     * The limit is a character count of the input (10,485,760), checked against text.length before
     * any Base64 decoding.
     */
    private const val MAX_TEXT_SIZE = 10 * 1024 * 1024
    /**
     * Applies to lines of the unwrapped text, counting blank and comment lines too.
     */
    private const val MAX_LINES = 20_000
    /**
     * Serves two purposes: detecting whether text is already unwrapped, and exempting URI lines
     * from the whole-line metadata check.
     */
    private val uriStart = Regex("""^[a-z][a-z0-9+.-]*://""", RegexOption.IGNORE_CASE)
    /**
     * Matches traffic or expiry captions followed by an ASCII or full-width colon, which mark info
     * entries posing as nodes.
     */
    private val metadata = Regex(
        "(?:剩余流量|剩餘流量|套餐到期|订阅到期|訂閱到期|流量重置|重置时间|重置時間|到期时间|到期時間|有效期至|过期时间|過期時間|" +
            "remaining\\s*(?:traffic|data)|(?:traffic|data)\\s*(?:remaining|balance)|" +
            "(?:subscription|plan)\\s*(?:expires?|expiry)|expire\\s*date)\\s*[:：]",
        RegexOption.IGNORE_CASE,
    )
    /**
     * commonKeys are accepted for every scheme; tcpKeys are added for trojan and anytls, and
     * hy2Keys for hysteria2.
     */
    private val commonKeys = setOf(
        "sni", "peer", "servername", "server_name", "insecure", "allowinsecure", "skip-cert-verify",
        "alpn", "fp", "fingerprint", "security",
    )
    private val tcpKeys = setOf("type", "headertype", "header-type")
    private val hy2Keys = setOf("obfs", "obfs-password", "obfspassword")
    /**
     * Accepted fp values after lowercasing; any other value rejects the line.
     */
    private val fingerprints = setOf(
        "chrome", "firefox", "edge", "safari", "360", "qq", "ios", "android", "random", "randomized",
    )

    fun parse(text: String, providerId: String): ParseResult {
        // These guards return zero nodes and a single unnumbered message.
        if (providerId.isBlank()) return ParseResult(emptyList(), listOf("订阅来源标识为空，无法导入。"), 0)
        if (text.length > MAX_TEXT_SIZE) return ParseResult(emptyList(), listOf("订阅内容超过大小限制。"), 0)
        val errors = mutableListOf<String>()
        val source = unwrap(text) ?: return ParseResult(emptyList(), listOf("订阅格式无法识别；支持 URI 列表及 Base64 包装。"), 0)
        val nodes = mutableMapOf<String, ProxyNode>()
        var skippedNonProxy = 0

        // One extra line is taken only so that index MAX_LINES can be seen and reported once; for
        // example, 20,001 lines yield 20,000 parsed lines and one error.
        source.lineSequence().take(MAX_LINES + 1).forEachIndexed { index, raw ->
            if (index == MAX_LINES) {
                errors += "订阅行数超过限制，后续内容未导入。"
                return@forEachIndexed
            }
            val line = raw.trim().removePrefix("\uFEFF")
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
            try {
                // The label is everything after the first '#', percent-decoded; a line without '#'
                // gets an empty label. A decoding failure falls into the generic catch below.
                val name = line.substringAfter('#', "").percentDecode().trim()
                // The line counts as non-proxy if its label matches, or if it has no scheme and
                // the whole text matches, e.g. "Remaining traffic: 10GB". Such lines add no error.
                if (metadata.containsMatchIn(name) || (!uriStart.containsMatchIn(line) && metadata.containsMatchIn(line))) {
                    skippedNonProxy += 1
                    return@forEachIndexed
                }
                val node = parseNode(line, name, providerId)
                // putIfAbsent keeps the first node for an id, so later identical configs are
                // dropped without an error.
                nodes.putIfAbsent(node.id, node)
            } catch (e: InvalidNode) {
                // Line numbers are 1-based and refer to the unwrapped text, not the raw input.
                errors += "第 ${index + 1} 行：${e.reason}"
            } catch (_: Exception) {
                // Any other exception, such as a URI syntax, IDN or percent-decoding failure, gets
                // this generic message.
                errors += "第 ${index + 1} 行：链接格式或编码无效，已跳过。"
            }
        }
        return ParseResult(nodes.values.toList(), errors, skippedNonProxy)
    }

    private fun unwrap(text: String): String? {
        // Text that already holds URIs is used as-is; otherwise it is decoded as
        // (optionally URL-safe) Base64, for up to three nested layers.
        var current = text.trim().removePrefix("\uFEFF")
        // Empty input returns "" rather than null, so parse reports no nodes and no errors.
        if (current.isEmpty()) return current
        repeat(3) {
            if (current.lineSequence().any { uriStart.containsMatchIn(it.trim()) }) return current
            val compact = current.filterNot(Char::isWhitespace)
            // Both standard and URL-safe alphabets are allowed, with up to two '=' pads; text that
            // is neither URIs nor Base64 fails the import.
            if (compact.isEmpty() || !compact.matches(Regex("[A-Za-z0-9+/_-]+={0,2}"))) return null
            current = try {
                // '-' and '_' become '+' and '/' so the basic decoder accepts URL-safe input; the
                // bytes are read as UTF-8.
                String(Base64.getDecoder().decode(compact.replace('-', '+').replace('_', '/')))
                    .trim()
                    .removePrefix("\uFEFF")
            } catch (_: IllegalArgumentException) {
                return null
            }
        }
        // Runs after the third decode, so a fourth layer of Base64 yields null.
        return current.takeIf { value -> value.lineSequence().any { uriStart.containsMatchIn(it.trim()) } }
    }

    private fun parseNode(line: String, rawLabel: String, providerId: String): ProxyNode {
        // URI parsing must ignore the fragment, which carries the display label.
        val uriWithoutFragment = line.substringBefore('#')
        val uri = URI(uriWithoutFragment)
        val type = when (uri.scheme?.lowercase()) {
            "trojan" -> "trojan"
            "hysteria2", "hy2" -> "hysteria2"
            "anytls" -> "anytls"
            else -> fail("协议暂不支持，已跳过。")
        }
        // Only an empty path or "/" is accepted.
        if (!uri.rawPath.isNullOrEmpty() && uri.rawPath != "/") fail("包含未支持的连接路径，已跳过。")
        // Strips the brackets of an IPv6 literal; a missing host becomes an error.
        val host = uri.host?.removePrefix("[")?.removeSuffix("]")
            ?: fail("服务器地址格式无效，已跳过。")
        // '%' is rejected, which also excludes IPv6 zone ids.
        if (host.isBlank() || host.contains('%')) fail("服务器地址格式无效，已跳过。")
        // IPv6 literals are kept as-is; names go through IDN.toASCII and lowercasing, e.g.
        // "Example.COM" gives "example.com".
        val normalizedHost = (if (':' in host) host else IDN.toASCII(host)).lowercase()
        // A missing port defaults to 443.
        val port = if (uri.port == -1) 443 else uri.port
        if (port !in 1..65_535) fail("服务器端口无效，已跳过。")
        // The whole decoded userinfo, including any ':' part, becomes the password.
        val password = uri.rawUserInfo?.percentDecode().orEmpty()
        if (password.isEmpty()) fail("缺少连接凭据，已跳过。")
        val params = parseQuery(uri.rawQuery)
        val supported = commonKeys + if (type == "hysteria2") hy2Keys else tcpKeys
        // Reject unknown parameters instead of silently dropping them.
        params.keys.firstOrNull { it !in supported }?.let { fail("包含未支持的连接参数，已跳过以免丢失配置。") }
        // Absent security is allowed; only "tls" in any case is accepted otherwise.
        val effectiveSecurity = params.single("security")
        if (effectiveSecurity != null && !effectiveSecurity.equals("tls", true)) {
            fail("TLS 安全类型暂不支持，已跳过。")
        }
        if (type != "hysteria2") {
            params.single("type")?.let { if (!it.equals("tcp", true)) fail("传输类型暂不支持，已跳过。") }
            // Aliases must agree after lowercasing; header-type=None and headertype=none are
            // accepted together.
            val headerType = params.alias("headertype", "header-type") { it.lowercase() }
            if (headerType != null && headerType != "none") fail("传输头部类型暂不支持，已跳过。")
        }

        // TLS is always enabled in the outbound.
        val tls = JSONObject()
            .put("enabled", true)
        // An explicit empty value such as "sni=" is blank and rejects the line instead of being
        // ignored.
        params.alias("sni", "peer", "servername", "server_name") { it.lowercase() }?.let { serverName ->
            if (serverName.isBlank() || serverName.any(Char::isWhitespace) || serverName.any { it.isISOControl() }) {
                fail("TLS 服务器名称无效，已跳过。")
            }
            tls.put("server_name", serverName)
        }
        // Normalizing first lets "1" and "true" agree across aliases; an absent flag gives
        // insecure false.
        val insecure = params.alias("insecure", "allowinsecure", "skip-cert-verify") { booleanValue(it) }
        tls.put("insecure", insecure == "true")
        // Values are split on commas and trimmed, so "h2, http/1.1" gives ["h2","http/1.1"], while
        // "h2,," fails.
        params.single("alpn")?.let { values ->
            val alpn = values.split(',').map(String::trim)
            if (alpn.any { it.isEmpty() || it.any(Char::isISOControl) }) fail("ALPN 参数无效，已跳过。")
            tls.put("alpn", JSONArray(alpn))
        }
        val fingerprint = params.alias("fp", "fingerprint") { it.lowercase() }
        if (fingerprint != null) {
            // hysteria2 runs over QUIC, and here it refuses any fingerprint.
            if (type == "hysteria2") fail("此 QUIC 节点带有未支持的 TLS 指纹参数，已跳过。")
            if (fingerprint !in fingerprints) fail("TLS 指纹类型暂不支持，已跳过。")
            tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", fingerprint))
        }

        val outbound = JSONObject()
            .put("type", type)
            .put("server", normalizedHost)
            .put("server_port", port)
            .put("password", password)
            .put("tls", tls)

        // obfs and its password must come together; salamander is the only type allowed.
        if (type == "hysteria2") {
            val obfsType = params.single("obfs")?.lowercase()
            val obfsPassword = params.alias("obfs-password", "obfspassword") { it }
            if (obfsType != null) {
                if (obfsType != "salamander") fail("混淆类型暂不支持，已跳过。")
                if (obfsPassword.isNullOrEmpty()) fail("混淆密码缺失，已跳过。")
                outbound.put(
                    "obfs",
                    JSONObject().put("type", "salamander").put("password", obfsPassword),
                )
            } else if (obfsPassword != null) {
                fail("混淆类型缺失，已跳过。")
            }
        }

        // A blank label gets a default name; control characters are removed and the result is
        // capped at 256 characters.
        val displayName = rawLabel.ifBlank { "未命名节点" }.filterNot { it.isISOControl() }.take(256)
        val inferred = inferRegion(displayName)
        // The label is not hashed, so one config under two names gets one id; the NUL separator
        // keeps the provider id apart from the JSON.
        val nodeFingerprint = sha256("$providerId\u0000${canonical(outbound)}")
        return ProxyNode(
            id = nodeFingerprint,
            providerId = providerId,
            label = displayName,
            regionCode = inferred.code,
            regionName = inferred.name,
            outbound = outbound,
        )
    }

    /**
     * Keys are decoded and lowercased and values collected per key in order; a pair without '='
     * gets the value "".
     */
    private fun parseQuery(raw: String?): Map<String, List<String>> {
        if (raw.isNullOrEmpty()) return emptyMap()
        val parsed = mutableMapOf<String, MutableList<String>>()
        raw.split('&').filter { it.isNotEmpty() }.forEach { pair ->
            val key = pair.substringBefore('=').percentDecode().lowercase()
            parsed.getOrPut(key) { mutableListOf() } += pair.substringAfter('=', "").percentDecode()
        }
        return parsed
    }

    private fun Map<String, List<String>>.single(key: String): String? = alias(key) { it }

    /**
     * Collects values across all given keys, transforms them and drops duplicates; "sni=a&peer=A"
     * passes with "a", while two different values fail.
     */
    private fun Map<String, List<String>>.alias(
        vararg keys: String,
        transform: (String) -> String,
    ): String? {
        val values = keys.flatMap { this[it].orEmpty() }.map(transform).distinct()
        if (values.size > 1) fail("同一配置项的参数互相冲突，已跳过。")
        return values.firstOrNull()
    }

    /**
     * '+' is escaped first so URLDecoder keeps a literal plus instead of a space; malformed
     * escapes throw IllegalArgumentException.
     */
    private fun String.percentDecode(): String = URLDecoder.decode(replace("+", "%2B"), "UTF-8")

    private fun booleanValue(value: String): String = when (value.lowercase()) {
        "1", "true", "yes" -> "true"
        "0", "false", "no" -> "false"
        else -> fail("TLS 校验开关参数无效，已跳过。")
    }

    /**
     * Produces 64 lowercase hex characters.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Sorting keys makes the text independent of insertion order; strings are quoted and numbers
     * and booleans use toString.
     */
    private fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") {
            "${JSONObject.quote(it)}:${canonical(value.get(it))}"
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        is String -> JSONObject.quote(value)
        null, JSONObject.NULL -> "null"
        else -> value.toString()
    }

    /**
     * The Nothing return type lets fail sit in elvis and when branches.
     */
    private fun fail(reason: String): Nothing = throw InvalidNode(reason)

    private data class Region(val code: String, val name: String, val pattern: Regex)

    /**
     * Codes need a non-letter on both sides and ignore case, so "hk 01" and "10HK" match but "HKT"
     * does not.
     */
    private fun region(code: String, name: String, flag: String, terms: String, codes: String): Region {
        val codeBoundary = "(?:$codes)(?![A-Za-z])"
        return Region(code, name, Regex("$flag|$terms|(?<![A-Za-z])$codeBoundary", RegexOption.IGNORE_CASE))
    }

    private val regions = listOf(
        region("CN-HK", "香港", "🇭🇰", "香港|Hong[ -]?Kong", "HK|HKG"),
        region("CN-TW", "台湾", "🇹🇼", "台[湾灣北中南]|Taiwan|Taipei", "TW|TWN"),
        region("CN-MO", "澳门", "🇲🇴", "澳[门門]|Macau|Macao", "MO|MAC"),
        region("JP", "日本", "🇯🇵", "日本|东京|東京|大阪|Japan|Tokyo|Osaka", "JP|JPN"),
        region("SG", "新加坡", "🇸🇬", "新加坡|狮城|獅城|Singapore", "SG|SGP"),
        region("US", "美国", "🇺🇸", "美[国國]|洛杉矶|洛杉磯|硅谷|矽谷|纽约|紐約|西雅图|西雅圖|United[ -]?States|America|Los[ -]?Angeles|Seattle", "US|USA"),
        region("KR", "韩国", "🇰🇷", "[韩韓][国國]|首尔|首爾|South[ -]?Korea|Seoul", "KR|KOR"),
        region("CA", "加拿大", "🇨🇦", "加拿大|Canada|Toronto|Vancouver", "CA|CAN"),
        region("GB", "英国", "🇬🇧", "英[国國]|伦敦|倫敦|United[ -]?Kingdom|Britain|London", "GB|UK|GBR"),
        region("FR", "法国", "🇫🇷", "法[国國]|巴黎|France|Paris", "FR|FRA"),
        region("DE", "德国", "🇩🇪", "德[国國]|法兰克福|法蘭克福|Germany|Frankfurt", "DE|DEU"),
        region("AU", "澳大利亚", "🇦🇺", "澳大利[亚亞]|澳洲|悉尼|墨尔本|墨爾本|Australia|Sydney|Melbourne", "AU|AUS"),
        region("NL", "荷兰", "🇳🇱", "荷[兰蘭]|Netherlands|Amsterdam", "NL|NLD"),
        region("RU", "俄罗斯", "🇷🇺", "俄[罗羅]斯|Russia|Moscow", "RU|RUS"),
        region("IN", "印度", "🇮🇳", "印度(?!尼西[亚亞])|India(?!na)", "IN|IND"),
        region("ID", "印度尼西亚", "🇮🇩", "印度尼西[亚亞]|印尼|Indonesia", "ID|IDN"),
        region("TH", "泰国", "🇹🇭", "泰[国國]|Thailand|Bangkok", "TH|THA"),
        region("MY", "马来西亚", "🇲🇾", "[马馬]来西[亚亞]|Malaysia", "MY|MYS"),
        region("VN", "越南", "🇻🇳", "越南|Vietnam", "VN|VNM"),
        region("PH", "菲律宾", "🇵🇭", "菲[律]?[宾賓]|Philippines", "PH|PHL"),
        region("TR", "土耳其", "🇹🇷", "土耳其|Turkey|Türkiye", "TR|TUR"),
        region("BR", "巴西", "🇧🇷", "巴西|Brazil", "BR|BRA"),
    )
    /**
     * "(?!)" never matches.
     */
    private val unknownRegion = Region("UNKNOWN", "其他地区", Regex("(?!)"))

    private fun inferRegion(label: String): Region {
        // Neutralize only decimal/integer multipliers attached to a unit marker,
        // preserving values such as "10HK".
        val displayText = label.replace(
            Regex("""\d+(?:\.\d+)?\s*(?:[xX×倍])"""),
            " ",
        )
        // Exactly one region must match, so "HK-JP" gives unknownRegion, and list order never
        // decides.
        return regions.filter { it.pattern.containsMatchIn(displayText) }.singleOrNull() ?: unknownRegion
    }

    /**
     * parse reads the reason field directly, so no exception message is set.
     */
    private class InvalidNode(val reason: String) : Exception()
}
