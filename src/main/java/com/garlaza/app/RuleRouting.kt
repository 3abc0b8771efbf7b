/*
 * Loads the bundled routing policy JSON (version 1) and makes sure the rule-set files it lists
 * exist in app storage with the expected SHA-256. A file that is missing or differs is copied from
 * assets after checking the asset's size and hash. It is written to a .tmp file and moved over the
 * target. Each rule_set path is then rewritten to the stored file's absolute path, and the edited
 * JSON is returned.
 */
package com.garlaza.app

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

object RuleRouting {
    fun load(context: Context): JSONObject {
        val policy = JSONObject(context.assets.open("routing/policy.json").bufferedReader().use { it.readText() })
        require(policy.getInt("version") == 1)
        val dir = File(context.filesDir, "routing-v1").apply { mkdirs() }
        val assets = policy.getJSONArray("assets")
        for (i in 0 until assets.length()) {
            val item = assets.getJSONObject(i)
            val name = item.getString("name")
            // Only these two names are accepted, so a policy entry cannot point at any other file.
            require(name in setOf("geosite-cn.srs", "geoip-cn.srs"))
            val expected = item.getString("sha256")
            val target = File(dir, name)
            // The existing file is kept only if its hash matches, so a changed policy hash causes
            // a fresh copy.
            if (!target.isFile || digest(target.readBytes()) != expected) {
                val bytes = context.assets.open("routing/$name").use { it.readBytes() }
                require(bytes.size == item.getInt("bytes") && digest(bytes) == expected)
                // The target is replaced by a single move rather than being written in place.
                val staging = File(dir, "$name.tmp")
                staging.writeBytes(bytes)
                Files.move(staging.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
        val rules = policy.getJSONObject("route").getJSONArray("rule_set")
        for (i in 0 until rules.length()) {
            val rule = rules.getJSONObject(i)
            val name = rule.getString("path")
            // Rule paths use the same two-name check before being made absolute.
            require(name in setOf("geosite-cn.srs", "geoip-cn.srs"))
            rule.put("path", File(dir, name).absolutePath)
        }
        return policy
    }

    /**
     * Produces two lowercase hex digits per byte and is compared as a plain string, so expected
     * hashes must use the same form.
     */
    private fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256")
        .digest(bytes).joinToString("") { "%02x".format(it) }
}
