/*
 * Sends one JSON request with an optional bearer token and returns the response body. Redirects
 * are not followed; a status outside 2xx becomes an ApiFailure through parseApiFailure, and
 * network failures become IOExceptions with a user-facing text, keeping the original as cause.
 */
package com.garlaza.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.SSLException
import org.json.JSONObject

object SafeHttp {
    /**
     * Up to MAX_BYTES + 1 bytes are read, so a body of exactly 4 MiB passes and any larger body is
     * detected by its extra byte.
     */
    private const val MAX_BYTES = 4 * 1024 * 1024

    fun request(
        url: String,
        method: String = "GET",
        token: String? = null,
        body: JSONObject? = null,
        timeoutMs: Int = 15_000,
        open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    ): String {
        requireHttps(url)
        val connection = open(URL(url))
        try {
            connection.requestMethod = method
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            // Redirects are not followed, so a 3xx reply falls outside 200..299 and is reported
            // through parseApiFailure.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            // A null or blank token sends no Authorization header.
            token?.takeIf { it.isNotBlank() }?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            // On error statuses, errorStream can be null; that case reads as an empty body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val bytes = stream?.use { it.readNBytes(MAX_BYTES + 1) } ?: ByteArray(0)
            // The size check throws IllegalStateException, not IOException, so none of the catch
            // blocks below rewrites its message.
            if (bytes.size > MAX_BYTES) throw IllegalStateException("响应内容过大")
            val text = String(bytes, Charsets.UTF_8)
            if (status !in 200..299) throw parseApiFailure(status, text)
            return text
        } catch (error: SocketTimeoutException) {
            throw IOException("连接超时，请检查网络后重试", error)
        } catch (error: SSLException) {
            throw IOException("安全连接失败，请检查地址与证书", error)
        } catch (error: IOException) {
            throw IOException("网络连接失败，请检查网络或服务地址", error)
        } finally {
            // The connection is closed on every path, whether the request returns or throws.
            connection.disconnect()
        }
    }
}
