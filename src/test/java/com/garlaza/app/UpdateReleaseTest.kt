/*
 * Checks UpdateRelease against a manifest built around a fixed APK body and that body's SHA-256.
 * It covers parsing, version comparison, and copying a download that is kept only when its bytes
 * match the digest. The manifest helper varies only the version name, the download host and the
 * digest, so each refusal case changes one thing.
 */
package com.garlaza.app

import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateReleaseTest {
    private val apk = "apk body".toByteArray()
    /**
     * The digest is written as lowercase hex, two digits per byte, which is the form the manifest
     * carries.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private fun manifest(name: String = "0.3.27", host: String = "updates.example", digest: String = sha) =
        """{"schema":1,"channel":"direct","packageName":"com.garlaza.app","versionCode":57,"versionName":"$name",
           "minSdk":26,"bytes":${apk.size},"sha256":"$digest","url":"https://$host/downloads/fast-vpn-v$name.apk",
           "minimumVersionName":"0.3.10"}"""

    @Test
    fun parsesManifestAndVerifiesDownload() {
        val release = UpdateRelease.parse(manifest())
        assertEquals("0.3.27", release.name)
        // Version code 57 is newer than 56.
        assertTrue(release.newerThan(56, 35))
        // minimumVersionName compares by number, so 0.3.9 is older than 0.3.10.
        assertTrue(release.requiredFor(56, "0.3.9", 35))
        // 0.3.26 is at or above the 0.3.10 minimum, so this update is not required.
        assertFalse(release.requiredFor(56, "0.3.26", 35))
        val target = File.createTempFile("update", ".apk")
        release.copyVerified(ByteArrayInputStream(apk), target, { false }, {})
        // After a matching digest, the target holds the whole body.
        assertEquals(apk.size.toLong(), target.length())
    }

    @Test
    fun refusesTamperedOrForeignReleases() {
        assertThrows(IllegalArgumentException::class.java) { UpdateRelease.parse(manifest(host = "evil.example")) }
        // A non-numeric version name is refused.
        assertThrows(IllegalArgumentException::class.java) { UpdateRelease.parse(manifest(name = "latest")) }
        assertThrows(IllegalArgumentException::class.java) { UpdateRelease.parse(manifest(digest = "ABC")) }
        val tampered = UpdateRelease.parse(manifest())
        val target = File.createTempFile("update", ".apk")
        assertThrows(IllegalArgumentException::class.java) {
            // One changed byte gives a different SHA-256, so the copy throws, and the exists check
            // shows the partial file was removed.
            tampered.copyVerified(ByteArrayInputStream("apk bodz".toByteArray()), target, { false }, {})
        }
        assertFalse(target.exists())
    }
}
