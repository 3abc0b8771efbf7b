package com.garlaza.app

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URI
import java.security.MessageDigest
import org.json.JSONObject

data class UpdateRelease(
    val code: Int,
    val name: String,
    val minSdk: Int,
    val bytes: Long,
    val sha256: String,
    val url: String,
    val notes: String,
    val notesEn: String,
    val required: Boolean = false,
    val minimumVersionCode: Int = 1,
    val minimumVersionName: String = "0.0",
) {
    fun toJson() = JSONObject()
        .put("schema", 1)
        .put("channel", "direct")
        .put("packageName", "com.garlaza.app")
        .put("versionCode", code)
        .put("versionName", name)
        .put("minSdk", minSdk)
        .put("bytes", bytes)
        .put("sha256", sha256)
        .put("url", url)
        .put("notes", notes)
        .put("notesEn", notesEn)
        .put("required", required)
        .put("minimumVersionCode", minimumVersionCode)
        .put("minimumVersionName", minimumVersionName)
        .toString()

    fun newerThan(installedCode: Long, sdk: Int) = code > installedCode && sdk >= minSdk

    fun requiredFor(installedCode: Long, installedName: String, sdk: Int) = newerThan(installedCode, sdk) &&
        (required || installedCode < minimumVersionCode || compareVersions(installedName, minimumVersionName) < 0)

    fun requireCompatiblePackage(
        candidatePackage: String?,
        candidateCode: Long,
        candidateMinSdk: Int,
        candidateSigners: Set<String>,
        installedPackage: String,
        installedCode: Long,
        installedSigners: Set<String>,
        sdk: Int,
    ) {
        require(candidatePackage == installedPackage && candidateCode == code.toLong() && candidateCode > installedCode)
        require(candidateMinSdk <= sdk && minSdk <= sdk)
        require(candidateSigners.isNotEmpty() && candidateSigners == installedSigners)
    }

    fun copyVerified(input: InputStream, target: File, cancelled: () -> Boolean, progress: (Int) -> Unit) {
        val digest = MessageDigest.getInstance("SHA-256")
        var written = 0L
        try {
            FileOutputStream(target).use { output ->
                val buffer = ByteArray(65536)
                while (true) {
                    if (cancelled()) throw IllegalStateException("CANCELLED")
                    val read = input.read(buffer)
                    if (read < 0) break
                    written += read
                    if (written > bytes) throw IllegalArgumentException("SIZE_MISMATCH")
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                    progress(((written * 100) / bytes).toInt())
                }
            }
            if (cancelled()) throw IllegalStateException("CANCELLED")
            if (written != bytes || digest.digest().joinToString("") { "%02x".format(it) } != sha256)
                throw IllegalArgumentException("HASH_MISMATCH")
        } catch (error: Exception) {
            target.delete()
            throw error
        }
    }

    companion object {
        const val MANIFEST = "https://updates.example/downloads/android-latest.json"
        const val MAX_BYTES = 128L * 1024L * 1024L
        private val VERSION = Regex("[0-9]{1,9}(\\.[0-9]{1,9}){0,3}")

        fun parse(text: String): UpdateRelease {
            require(text.length <= 32 * 1024)
            val source = JSONObject(text)
            require(source.getInt("schema") == 1 && source.getString("channel") == "direct")
            require(source.getString("packageName") == "com.garlaza.app")
            val versionCode = source.getLong("versionCode")
            require(versionCode in 1..Int.MAX_VALUE.toLong())
            val versionName = source.getString("versionName")
            require(versionName.matches(VERSION) && versionName.length < 40)
            val required = if (source.has("required")) source.get("required") as? Boolean
                ?: throw IllegalArgumentException("Invalid update policy") else false
            val minimumCode = if (source.has("minimumVersionCode")) source.getLong("minimumVersionCode") else 1L
            require(minimumCode in 1..versionCode)
            val minimumName = if (source.has("minimumVersionName")) source.getString("minimumVersionName").also {
                require(it.length < 40 && it.matches(VERSION) && compareVersions(it, versionName) <= 0)
            } else "0.0"
            val minSdk = source.getInt("minSdk")
            require(minSdk in 26..100)
            val bytes = source.getLong("bytes")
            require(bytes in 1..MAX_BYTES)
            val sha256 = source.getString("sha256")
            require(sha256.matches(Regex("[0-9a-f]{64}")))
            val url = source.getString("url")
            val uri = URI(url)
            require(uri.scheme == "https" && uri.host == URI(MANIFEST).host && uri.port == -1 && uri.userInfo == null &&
                uri.rawPath == "/downloads/fast-vpn-v$versionName.apk" && uri.rawQuery == null && uri.rawFragment == null)
            val notes = source.optString("notes").take(2_000)
            val notesEn = source.optString("notesEn").take(2_000)
            return UpdateRelease(
                versionCode.toInt(),
                versionName,
                minSdk,
                bytes,
                sha256,
                url,
                notes,
                notesEn,
                required,
                minimumCode.toInt(),
                minimumName,
            )
        }

        private fun compareVersions(a: String, b: String): Int {
            val first = a.split('.').map { it.toLong() }
            val second = b.split('.').map { it.toLong() }
            for (index in 0 until maxOf(first.size, second.size)) {
                val result = first.getOrElse(index) { 0 }.compareTo(second.getOrElse(index) { 0 })
                if (result != 0) return result
            }
            return 0
        }
    }
}
