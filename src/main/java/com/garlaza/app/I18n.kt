package com.garlaza.app

/**
 * Holds two fixed lookup tables and two pure functions over them. Nothing is mutable, so any
 * screen gets the same result for the same input. Chinese is the source language: English is
 * produced only on request, and the input comes back unchanged whenever no translation is known.
 */
internal object I18n {
    /**
     * The code is looked up only when english is true. The fallback is returned both when english
     * is false and when the code is missing from regions. Lookup is exact and case-sensitive, so
     * "jp" or "AUTO" fall back. Example: ("JP", "日本", true) gives "Japan", ("XX", "某地", true)
     * gives "某地", and ("JP", "日本", false) gives "日本".
     */
    fun region(code: String, fallback: String, english: Boolean): String =
        if (english) regions[code] ?: fallback else fallback

    /**
     * Tries, in order, an exact table match, four fixed message patterns and finally a split on
     * the " · " separator; the first that applies decides the result. Text that none of them
     * recognise is returned as is, so an untranslated string shows up in Chinese rather than
     * causing an error.
     */
    fun text(value: String, useEnglish: Boolean): String {
        // With English off, even composite labels and patterned messages pass through untouched.
        if (!useEnglish) return value
        // Exact matches are checked before any pattern or split. So a table entry that itself
        // contains " · ", such as the price line, is translated as one sentence instead of part by
        // part.
        english[value]?.let { return it }
        // The pattern uses full-width brackets; a message with an ASCII "(" would not match here
        // and would fall through to the later steps.
        if (value.startsWith("正在切换同地区线路（")) {
            // Keeps the text between the first '（' and the next '）' verbatim, without the
            // brackets: "正在切换同地区线路（2/3）" becomes "Trying another route 2/3". If the closing
            // bracket is absent, substringBefore keeps everything after '（'.
            return "Trying another route ${value.substringAfter('（').substringBefore('）')}"
        }
        // The prefix includes one trailing space, and whatever follows it is copied untranslated.
        if (value.startsWith("更新于 ")) {
            // Example: "更新于 12:30" becomes "Updated 12:30".
            return "Updated ${value.removePrefix("更新于 ")}"
        }
        // Both the prefix and the full-width question mark are required; a message ending in an
        // ASCII "?" is not matched.
        if (value.startsWith("移除 ") && value.endsWith("？")) {
            // The name between the markers is kept as given, untranslated: "移除 订阅 A？" becomes
            // "Remove 订阅 A?".
            return "Remove ${value.removePrefix("移除 ").removeSuffix("？")}?"
        }
        // Matches the opening of the message up to and including "HTTP ", with the full-width
        // opening bracket.
        if (value.startsWith("服务暂不可用（HTTP ")) {
            // The status is taken after the first "HTTP " and cut at the full-width closing
            // bracket: "服务暂不可用（HTTP 503）" becomes "Service unavailable (HTTP 503)".
            return "Service unavailable (HTTP ${value.substringAfter("HTTP ").substringBefore('）')})"
        }
        // Composite labels are translated part by part
        return if (value.contains(" · ")) {
            // Each part is translated by a recursive call with English forced on, so parts can use
            // the table or any of the patterns. Because split removes every separator, the
            // recursion goes only one level deep. Unknown parts stay in Chinese, and the separator
            // is restored between parts: "香港 · 更新于 10:00" becomes "Hong Kong · Updated 10:00".
            value.split(" · ").joinToString(" · ") { text(it, true) }
        } else {
            // Returned unchanged, so callers get the Chinese source when no translation exists.
            value
        }
    }

    /**
     * Keys are region codes as passed to region(). Sub-regions use a "CN-" prefix, and "OTHER" and
     * the lowercase "auto" are special codes rather than countries. Codes absent here show their
     * fallback label.
     */
    private val regions = mapOf(
        "CN-HK" to "Hong Kong",
        "CN-TW" to "Taiwan",
        "CN-MO" to "Macau",
        "CN" to "China",
        "JP" to "Japan",
        "SG" to "Singapore",
        "US" to "United States",
        "CA" to "Canada",
        "KR" to "South Korea",
        "GB" to "United Kingdom",
        "DE" to "Germany",
        "FR" to "France",
        "AU" to "Australia",
        "NL" to "Netherlands",
        "IN" to "India",
        "RU" to "Russia",
        "TR" to "Turkey",
        "TH" to "Thailand",
        "VN" to "Vietnam",
        "MY" to "Malaysia",
        "PH" to "Philippines",
        "ID" to "Indonesia",
        "BR" to "Brazil",
        "ZA" to "South Africa",
        "AE" to "UAE",
        "OTHER" to "Other",
        "auto" to "Automatic",
    )

    /**
     * Keys must equal the displayed Chinese exactly, including full-width punctuation, the
     * ellipsis, doubled spaces and the separator; otherwise the lookup misses and the Chinese is
     * shown. A few keys repeat, for example "一键连接". With mapOf, a later pair for the same key
     * replaces the earlier one, so the last occurrence is the one in effect. Some entries map text
     * to itself, such as "fast VPN", which confirms that it needs no change.
     */
    private val english = mapOf(
        // Background connection reliability
        "后台连接设置" to "Background connection settings",
        "打开系统设置" to "Open system settings",
        "若锁屏或切换应用后断线，请在系统电池设置中允许闪电VPN后台运行。华为 / 荣耀可在应用启动管理中允许自启动、关联启动和后台活动。设置由你手动选择，可能增加耗电。" to
            "If the connection drops after locking your screen or switching apps, allow fast VPN to run in the background in system battery settings. On Huawei / Honor, check App launch settings for auto-launch, secondary launch and background activity. You choose these settings; they may use more battery.",

        // Navigation
        "闪电VPN" to "fast VPN",
        "连接" to "Connect",
        "线路" to "Locations",
        "账户" to "Account",

        // Home
        "一键连接" to "Connect",
        "安全连接已开启" to "You're connected",
        "轻点连接，开启安全网络" to "Tap to start your secure connection",
        "选择线路" to "Choose a location",
        "当前线路" to "Selected location",
        "更换 ›" to "Change ›",
        "我的账户" to "My account",
        "选择地区后，在首页一键连接" to "Choose a location, then connect from Home",

        // Authentication
        "你的网络，由你掌控" to "Your connection. Your control.",
        "4.99 USDT / 月 · 最多 2 台设备" to "4.99 USDT / month · Up to 2 devices",
        "邮箱验证码登录 · BSC USDT 付款" to "Email sign-in · BSC USDT payment",
        "重试" to "Retry",
        "邮箱验证码登录" to "Sign in with email",
        "邮箱地址" to "Email address",
        "发送验证码" to "Send code",
        "验证邮箱" to "Verify email",
        "6 位验证码" to "6-digit code",
        "重新发送" to "Resend code",
        "登录" to "Sign in",
        "账户与设备" to "Account and devices",
        "正在恢复账号信息…" to "Restoring account…",
        "账号已注销，请重新登记并登录" to "Account deleted. Register this device and sign in again.",
        "设备移除响应无效，请刷新后重试" to "Invalid device removal response. Refresh and try again.",
        "本机已登记到其他账号，请先退出本机账号" to "This device belongs to another account. Sign out this device first.",
        "设备标识无效" to "Invalid device identifier",
        "本机" to "This device",
        "移除设备" to "Remove device",
        "关闭管理会话" to "Close management session",
        "登记本机" to "Register this device",
        "确认移除" to "Confirm removal",
        "退出本机账号" to "Sign out this device",
        "返回" to "Back",
        "账号尚未登记 VPN 设备" to "No VPN devices registered",
        "使用邮箱接收 6 位验证码，无需设置密码。每个账号最多登记 2 台 VPN 设备。" to
            "Receive a 6-digit email code. No password needed. Each account supports up to 2 VPN devices.",
        "请输入邮件中的 6 位验证码。验证码仅用于本次登录。" to
            "Enter the 6-digit code from your email. It is valid for this sign-in only.",
        "先用邮箱验证码登录，再付款。每个账号最多使用 2 台设备。" to
            "Sign in with an email code before paying. Each account supports up to 2 devices.",
        "每个账号最多 2 台设备。请选择要移除的设备，再点击登记本机。不会自动移除任何设备。" to
            "Each account supports 2 devices. Choose a device to remove, then register this device. No device is removed automatically.",
        "移除设备会使其 VPN 凭据失效。移除本机即退出本机账号，之后需重新登记和验证邮箱。" to
            "Removal revokes the device VPN credentials. Removing this device signs it out; registration and email verification will be needed again.",
        "该设备将停止获得 VPN 使用权限。此操作需要重新验证邮箱才能登记回来。" to
            "This device will lose VPN access. Email verification is needed to register it again.",
        "请输入有效的邮箱地址" to "Enter a valid email address",
        "请输入 6 位数字验证码" to "Enter a 6-digit code",
        "请先使用邮箱验证码登录并登记本机" to "Sign in with an email code and register this device first",
        "邮箱登录已过期，请重新获取验证码" to "Email sign-in expired. Request a new code.",
        "验证码无效或已过期，请重新获取验证码" to "The code is invalid or expired. Request a new code.",
        "验证码发送间隔未到，请稍后重试" to "Please wait before requesting another code.",
        "验证码请求过多，请稍后再试" to "Too many code requests. Try again later.",
        "邮箱验证码服务尚未开通，请稍后再试或联系管理员" to "Email sign-in is not configured yet. Try later or contact the administrator.",
        "验证码邮件暂时发送失败，请稍后重试" to "The email could not be sent. Try again later.",
        "已达到 2 台设备上限，请选择移除一台后重试" to "The 2-device limit is reached. Choose a device to remove, then retry.",
        "本机已登记到账号，请刷新账户后重试" to "This device is already registered. Refresh the account and try again.",
        "设备配对码已过期，请重试登记" to "The device pairing code expired. Retry registration.",

        // Subscription state
        "fast VPN" to "fast VPN",
        "设备账户" to "Device account",
        "订阅已生效" to "Subscription active",
        "尚未登录邮箱账号" to "Email sign-in required",
        "订阅已到期" to "Subscription expired",
        "等待付款" to "Awaiting payment",
        "设备凭据失效" to "Device authorization invalid",
        "重新登记设备" to "Register device again",
        "登录官网付款" to "Open website to pay",
        "管理订阅" to "Manage subscription",
        "正在登记或检查设备" to "Registering or checking device",
        "正在检查设备订阅" to "Checking subscription",
        "付款完成后可选择地区并连接" to "Pay to choose a region and connect",
        "账户状态已更新" to "Account updated",
        "在浏览器登录同一邮箱并完成付款，返回后自动检查结果" to
            "Sign in with the same email and pay in your browser. Return here to check the result.",
        "请重新登记设备后使用邮箱验证码登录" to "Register this device again, then sign in with an email code.",
        "将停止 VPN 并创建新的设备凭据，之后需要重新验证邮箱。" to
            "VPN will stop and new device credentials will be created. Verify your email again afterward.",
        "继续" to "Continue",

        // Subscription monitoring
        "订阅已到期，VPN 已断开" to "Subscription expired. VPN disconnected.",
        "超过两分钟无法验证订阅，VPN 已断开" to "Subscription could not be verified for two minutes. VPN disconnected.",
        "请先完成付款" to "Complete payment first",
        "设备凭据失效，请手动重新登记" to "Device authorization is invalid. Register this device again.",
        "订阅未生效或已到期，请完成付款" to "Subscription is inactive or expired. Complete payment.",

        // Connection state
        "连接状态" to "CONNECTION",
        "已连接" to "Connected",
        "安全连接" to "SECURE CONNECTION",
        "轻触地区，即刻连接" to "Tap a region to connect",
        "随机分配可用地区" to "A region, chosen for you",
        "香港" to "Hong Kong",
        "台湾" to "Taiwan",
        "澳门" to "Macau",
        "日本" to "Japan",
        "新加坡" to "Singapore",
        "美国" to "United States",
        "加拿大" to "Canada",
        "韩国" to "South Korea",
        "英国" to "United Kingdom",
        "德国" to "Germany",
        "法国" to "France",
        "澳大利亚" to "Australia",
        "荷兰" to "Netherlands",
        "其他" to "Other",

        // Home
        "fast VPN  /  连接世界" to "A SIMPLE WAY TO CONNECT",
        "连接世界，自由选择" to "Choose a region. Connect to the world.",
        "设置" to "Settings",
        "尚未连接" to "Not connected",
        "选择地区后，一键建立连接" to "Tap a region to connect",
        "点选地区，即刻连接" to "Tap a region to connect",
        "一键连接" to "Connect",
        "地区自动分配 · 连接保持稳定" to "Automatic routing · Stable sessions",

        // Locations
        "选择地区" to "Choose a region",
        "刷新" to "Refresh",
        "更新中…" to "Updating…",
        "暂时没有可用地区" to "No regions available",
        "请稍后刷新" to "Refresh again shortly",
        "暂时没有可用地区，请稍后刷新" to "No regions available. Refresh again shortly.",
        "正在同步线路" to "Syncing routes",
        "正在获取最新节点信息" to "Fetching the latest nodes",
        "暂时无法获取地区" to "Could not load regions",
        "请检查网络后点击刷新" to "Check your network, then tap Refresh",
        "添加连接配置" to "Set up your connection",
        "在设置中填写服务地址和访问码，获取可选地区。" to
            "Enter your service address and access code in Settings to load regions.",
        "配置服务" to "Set up service",
        "自动选择" to "Automatic",
        "已选择  ✓" to "Selected  ✓",
        "点击选择" to "Tap to select",
        "点击连接" to "Tap to connect",
        "已连接  ✓" to "Connected  ✓",
        "请先断开连接再修改设置" to "Disconnect before changing settings",
        "请先断开连接再更换地区" to "Disconnect before changing regions",
        "本地订阅" to "Local subscriptions",
        "云端配置" to "Managed service",
        "地区列表自动更新" to "Regions update automatically",

        // Connection
        "正在连接" to "Connecting",
        "正在恢复连接" to "Reconnecting",
        "正在断开" to "Disconnecting",
        "连接未成功" to "Connection failed",
        "断开连接" to "Disconnect",
        "取消连接" to "Cancel",
        "正在断开…" to "Disconnecting…",
        "连接已验证" to "Connection verified",

        // Operation feedback
        "请先配置服务" to "Set up a service first",
        "地区列表已更新" to "Regions updated",
        "更新失败，请稍后重试" to "Update failed. Try again later.",
        "需要同意系统 VPN 连接请求才能连接" to "Allow the Android VPN request to connect",

        // Settings
        "‹ 返回连接" to "‹ Back",
        "连接设置" to "Connection settings",
        "配置一次，地区列表自动同步。" to "Set up once. Regions stay up to date.",
        "使用本地订阅" to "Use local subscriptions",
        "服务地址" to "Service address",
        "https://你的服务地址" to "https://your-service.example",
        "访问码" to "Access code",
        "填写管理员提供的访问码" to "Access code from your administrator",
        "访问码仅保存在本机。管理员更新配置后，应用会自动同步可选地区。" to
            "Your access code stays on this device. Region updates from your administrator sync automatically.",
        "保存并更新地区" to "Save and update",
        "配置保存失败" to "Could not save settings",
        "可添加多个订阅，按所选地区随机连接。" to
            "Add multiple subscriptions. Connections are assigned randomly within your chosen region.",
        "等待首次更新" to "Waiting for the first update",
        "移除订阅" to "Remove subscription",
        "该订阅及本机缓存将被删除。" to "This subscription and its local cache will be removed.",
        "取消" to "Cancel",
        "移除" to "Remove",
        "＋ 添加订阅" to "+ Add subscription",
        "打开管理页面" to "Open admin page",
        "无法打开浏览器" to "Could not open a browser",
        "关于与开源许可" to "About and licenses",
        "fast VPN 0.3.1 · sing-box 1.12.25" to "fast VPN 0.3.1 · sing-box 1.12.25",

        // Dialogs
        "名称（例如：订阅 A）" to "Name (e.g. Subscription A)",
        "HTTPS 订阅链接" to "HTTPS subscription URL",
        "添加订阅" to "Add subscription",
        "添加" to "Add",
        "订阅添加失败" to "Could not add subscription",
        "关闭" to "Close",

        // Validation and backend errors
        "本机配置无法读取，请清除应用数据后重新导入" to
            "Cannot read local settings. Clear app data and import again.",
        "请输入访问码" to "Enter an access code",
        "请输入有效的 HTTPS 地址" to "Enter a valid HTTPS address",
        "访问被拒绝，请检查访问码或订阅有效期" to
            "Access denied. Check your access code or subscription expiry.",
        "请求过于频繁，请稍后重试" to "Too many requests. Try again later.",
        "服务器返回重定向，请填写最终 HTTPS 地址" to
            "The server redirects this URL. Enter the final HTTPS address.",
        "响应内容过大" to "The response is too large",
        "连接超时，请检查网络后重试" to "Connection timed out. Check your network.",
        "安全连接失败，请检查地址与证书" to
            "Secure connection failed. Check the address and certificate.",
        "服务响应格式不正确，请检查服务地址" to
            "Unexpected server response. Check your service address.",
        "网络连接失败，请检查网络或服务地址" to
            "Connection failed. Check the network or service address.",
        "请先配置服务地址和访问码" to "Enter your service address and access code first",
        "当前地区暂时没有其他可用线路" to "No other routes are currently available in this region",
        "服务返回了不同地区，请刷新后重试" to
            "The service returned a different region. Refresh and try again.",
        "当前线路协议暂不支持" to "This connection protocol is not supported",
        "该订阅已经添加" to "This subscription is already added",
        "请先添加并启用订阅" to "Add and enable a subscription first",
        "未解析到支持的线路" to "No supported routes were found",
        "订阅更新失败，请检查网络、订阅有效期及格式" to
            "Subscription update failed. Check the network, expiry and format.",
        "当前地区没有可用线路，请更新订阅或更换地区" to
            "No routes in this region. Update subscriptions or choose another region.",
        "正在分配线路" to "Assigning a route",
        "正在建立连接" to "Establishing a connection",
        "正在验证连接" to "Verifying the connection",
        "无法获取可用线路，请检查配置、网络或访问码" to
            "Could not load routes. Check your settings, network and access code.",
        "当前地区连接失败，已尝试同地区可用线路；请刷新或更换地区" to
            "Available routes in this region failed. Refresh or choose another region.",
        "断开" to "Disconnect",
    )
}
