/*
 * Drives the updater through MainActivity against the test server. A newer release must be
 * downloaded, checked against the package parser's answers and handed to the installer. A tampered
 * archive must be refused and deleted, and an older release must not be offered. The setup signs
 * both the installed package and the archive with the same signature and declares version 57, so
 * only the served bytes and the published version decide each case.
 */
package com.garlaza.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A fixed 4096-byte payload is published as the release archive.
     */
    private val apk = ByteArray(4096) { (it % 251).toByte() }

    /**
     * The installed app and the downloaded archive get the same signature, so a signature
     * comparison between them passes.
     */
    private fun signed(info: PackageInfo) = info.apply {
        signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature("0a0b0c"))) }
    }

    @Before
    fun phone() {
        StandIn.prepare(app)
        Device.online(app)
        // Android's package parser is the phone's: it is told what the downloaded archive holds.
        val packages = shadowOf(app.packageManager)
        signed(packages.getInternalMutablePackageInfo(app.packageName))
        val archive = signed(PackageInfo().apply {
            packageName = app.packageName
            longVersionCode = 57
            applicationInfo = android.content.pm.ApplicationInfo().apply { minSdkVersion = 26 }
        })
        // The parser must answer for both the partial download name and the final file name,
        // whichever path the updater asks about.
        for (name in listOf("download.part.apk", "fast-vpn-57.apk")) {
            packages.setPackageArchiveInfo(File(app.cacheDir, "verified-updates/$name").path, archive)
        }
        packages.setCanRequestPackageInstalls(true)
    }

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
    private fun offered(title: String) = latestDialog()?.let { it.isShowing && shadowOf(it).title.contains(title) } == true

    @Test
    fun newerReleaseIsDownloadedVerifiedAndOfferedForInstall() {
        StandIn.server.publishRelease(57, "0.3.27", apk)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity's start runs the check, which offers the newer release.
        waitFor { offered("0.3.27") }
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { offered("更新已下载") }
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        lateinit var install: Intent
        // The install intent is started asynchronously, so the test polls until it appears.
        waitFor { shadowOf(activity).nextStartedActivity?.also { install = it } != null }
        assertEquals("application/vnd.android.package-archive", install.type)
        // The archive reaches the installer as an archive-typed URI under the app's updates
        // authority.
        assertEquals("com.garlaza.app.updates", install.data!!.authority)
    }

    @Test
    fun tamperedOrOlderReleaseIsRefused() {
        StandIn.server.publishRelease(57, "0.3.27", apk)
        // After publishing, the served bytes are changed in their first byte, so the download no
        // longer matches the published release.
        StandIn.server.apk = apk.copyOf().also { it[0] = 1 }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity's start runs the check, which offers the newer release.
        waitFor { offered("0.3.27") }
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "更新下载或校验失败，请重试" }
        // A refused archive must not remain at its final path.
        assertTrue(!File(app.cacheDir, "verified-updates/fast-vpn-57.apk").exists())

        // Version 56 is older than the archive's 57, so a manual check reports that the installed
        // version is current.
        StandIn.server.publishRelease(56, "0.3.26", apk)
        activity.button("检查更新").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "当前已是适用于本机的最新版本" }
    }
}
