/*
 * Runs an app self-update flow: it fetches a small JSON release description, offers the update in
 * a dialog, downloads the APK in the background, checks it, and passes it to the Android installer
 * through a FileProvider. The hosting activity drives it through onStart, onStop and destroy,
 * which decide which dialog is shown. A single worker thread does the network and file work and
 * posts each result back to the main thread, where all plain fields are read and written.
 * SharedPreferences keep the last release, a verified pending download, the required flag and a
 * permission-pending flag across restarts. The busy flag lets only one check, restore, download or
 * install check run at a time.
 */
package com.garlaza.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Public methods build and show dialogs directly, so they need to run on the main thread. The
 * english lambda is read on every label, so a language change shows up in the next dialog or
 * toast.
 */
class AppUpdater(
    private val activity: Activity,
    private val english: () -> Boolean,
    // Opens the connection on an internet network outside the VPN when one exists.
    private val connect: (URL) -> HttpURLConnection = { url ->
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        val networks = listOfNotNull(connectivity.activeNetwork) + connectivity.allNetworks
        val candidate = networks.distinct().firstOrNull { network ->
            val capabilities = connectivity.getNetworkCapabilities(network)
            // A network passes only when it has both the internet and the not-VPN capabilities.
            // The active network is listed first, and distinct keeps the first copy, so it wins
            // when it passes. With no match the plain url.openConnection route is used instead.
            // NO_PROXY skips any configured proxy on the chosen network.
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }
        (candidate?.openConnection(url, Proxy.NO_PROXY) ?: url.openConnection()) as HttpURLConnection
    }
) {
    // With one thread, queued tasks run one after another. shutdownNow in destroy interrupts the
    // running task, and copyVerified's cancel lambda checks for that interruption.
    private val worker = Executors.newSingleThreadExecutor()
    // Used by post to deliver worker results and by click handlers to run work after the current
    // callback returns.
    private val main = Handler(Looper.getMainLooper())
    // Set once by destroy. It is atomic because the worker's cancel lambda reads it.
    private val closed = AtomicBoolean()
    // Set by the cancel button or destroy, and cleared at the start of each download. When set, a
    // failed download gets no error toast.
    private val cancelled = AtomicBoolean()
    // Keys used: latestRelease, lastCheck, requiredForCode, pendingRelease, permissionPending and
    // dismissed.
    private val prefs = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
    // Lets onStart resume the install after the user comes back from the unknown-sources settings
    // page, even if the activity was recreated.
    private var permissionPending = prefs.getBoolean("permissionPending", false)
    // The last release fetched from the server. If parsing the stored JSON throws, the value is
    // null.
    private var knownRelease = runCatching {
        UpdateRelease.parse(prefs.getString("latestRelease", null).orEmpty())
    }.getOrNull()
    // The required flag is honoured only when it was stored for this version code; a value stored
    // under any other code leaves it false.
    private var serverRequired = prefs.getLong("requiredForCode", 0L) == BuildConfig.VERSION_CODE.toLong()
    // True while a check, restore, download or install check is on the worker. Cleared only inside
    // the posted result.
    private var busy = false
    // Written on the worker by open and cleared in its finally block. It is volatile because the
    // cancel button and destroy disconnect it from the main thread to unblock a read.
    @Volatile private var connection: HttpURLConnection? = null
    // At most one update dialog is tracked. Every show method returns early while this is
    // non-null.
    private var dialog: AlertDialog? = null
    // downloading and downloadPercent let showProgress rebuild the progress dialog at the current
    // percent after an onStop and onStart cycle.
    private var downloading: UpdateRelease? = null
    private var downloadPercent = 0
    // A release and its file that passed verifyArchive and are waiting for installation.
    private var ready: Pair<UpdateRelease, File>? = null
    // Ensures that only the first onStart of this instance tries to restore a pending download.
    private var restoreAttempted = false
    // True between onStart and onStop. Toasts and dialogs are skipped while it is false, but the
    // state is kept so they can be shown again later.
    private var started = false

    private fun label(zh: String, en: String) = if (english()) en else zh
    private fun toast(zh: String, en: String) {
        if (started) Toast.makeText(activity, label(zh, en), Toast.LENGTH_LONG).show()
    }

    // Drops the action if destroy has run or the activity is going away, so late worker results
    // never touch a dead window.
    private fun post(action: () -> Unit) {
        main.post {
            if (!closed.get() && !activity.isDestroyed && !activity.isFinishing) action()
        }
    }

    // True if the stored server flag is set, or if the release itself says it is required for this
    // version code, version name and SDK level.
    private fun mandatory(release: UpdateRelease) =
        serverRequired ||
            release.requiredFor(BuildConfig.VERSION_CODE.toLong(), BuildConfig.VERSION_NAME, Build.VERSION.SDK_INT)

    // Stores the required flag for the current version code first, so it still applies if the
    // dialogs cannot be shown now. When visible and idle it swaps any dialog for the
    // ready-to-install dialog and returns. Otherwise it offers a newer cached release, then always
    // starts a silent check.
    fun requireUpdate() {
        if (closed.get()) return
        serverRequired = true
        prefs.edit().putLong("requiredForCode", BuildConfig.VERSION_CODE.toLong()).apply()
        if (!started || busy) return
        dialog?.dismiss()
        dialog = null
        ready?.let { showReady(); return }
        knownRelease?.takeIf { it.newerThan(BuildConfig.VERSION_CODE.toLong(), Build.VERSION.SDK_INT) }
            ?.let(::showOffer)
        check(false)
    }

    fun onStart() {
        started = true
        // While busy, a running download gets its progress dialog back. Otherwise a check, restore
        // or install check is still running, so only a mandatory cached offer or the
        // required-retry dialog may appear.
        if (busy) {
            if (downloading != null) showProgress()
            else {
                knownRelease?.takeIf {
                    mandatory(it) && it.newerThan(BuildConfig.VERSION_CODE.toLong(), Build.VERSION.SDK_INT)
                }?.let(::showOffer)
                if (serverRequired) showRequiredRetry()
            }
            return
        }
        // A restore runs only when a pending release is stored and nothing is ready. When the
        // restore finishes, its callback calls onStart again, which skips this branch.
        if (!restoreAttempted && ready == null && prefs.contains("pendingRelease")) {
            restoreAttempted = true
            restoreDownload()
            return
        }
        // Also set when nothing was pending, so later starts never try to restore.
        restoreAttempted = true
        // Coming back from settings: if the permission is still missing, the user is told and the
        // ready dialog is shown again. If it was granted, the install goes ahead.
        if (permissionPending) {
            permissionPending = false
            prefs.edit().remove("permissionPending").apply()
            if (!activity.packageManager.canRequestPackageInstalls()) {
                toast("未开启安装许可，请重试更新", "Installation permission was not granted. Retry the update.")
                showReady()
            } else ready?.let(::install)
        } else if (ready != null && !busy) {
            showReady()
        } else if (!busy) {
            // When idle, a mandatory cached release is offered at once, before the silent network
            // check confirms it.
            knownRelease?.takeIf {
                mandatory(it) && it.newerThan(BuildConfig.VERSION_CODE.toLong(), Build.VERSION.SDK_INT)
            }?.let(::showOffer)
            check(false)
        }
    }

    // Checks the cached APK again against the stored pending release. If that fails,
    // pendingRelease and permissionPending are removed so later starts do not retry the same file.
    private fun restoreDownload() {
        if (busy) return
        busy = true
        worker.execute {
            val result = runCatching {
                val release = UpdateRelease.parse(requireNotNull(prefs.getString("pendingRelease", null)))
                // This path must match the file name fetchArchive writes for the same release
                // code.
                val archive = File(activity.cacheDir, "verified-updates/fast-vpn-${release.code}.apk")
                verifyArchive(archive, release)
                release to archive
            }
            post {
                busy = false
                result.onSuccess { ready = it }
                result.onFailure {
                    prefs.edit().remove("pendingRelease").remove("permissionPending").apply()
                    permissionPending = false
                }
                if (started) onStart()
            }
        }
    }

    // Only the dialog is closed. ready, downloading and the work still running are kept so the
    // next onStart can show them again.
    fun onStop() {
        started = false
        dialog?.dismiss()
        dialog = null
    }

    // closed is set first so posted callbacks and the cancel lambda stop. Disconnecting unblocks a
    // pending read, shutdownNow interrupts the worker, and removing callbacks drops any queued
    // results. The instance cannot be used after this.
    fun destroy() {
        closed.set(true)
        cancelled.set(true)
        connection?.disconnect()
        worker.shutdownNow()
        dialog?.dismiss()
        dialog = null
        main.removeCallbacksAndMessages(null)
    }

    // A check started by the user shows progress, up-to-date and failure toasts. It also shows an
    // offer for a release the user put off earlier.
    fun check() = check(true)

    private fun check(explicit: Boolean) {
        if (busy) {
            toast("正在检查或下载更新，请稍候", "An update check or download is in progress.")
            return
        }
        // An update that is already downloaded and verified takes priority over a new network
        // check.
        ready?.let { showReady(); return }
        busy = true
        if (explicit) toast("正在检查更新…", "Checking for updates…")
        worker.execute {
            val result = runCatching {
                val tracked = open("https://vendor.example/downloads/android-latest.json")
                try {
                    // Only 200 is accepted. Redirects are turned off in open, so a 3xx response
                    // fails here.
                    require(tracked.responseCode == HttpURLConnection.HTTP_OK)
                    val metadata = tracked.inputStream.use { response ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(4096)
                        while (true) {
                            val count = response.read(buffer)
                            if (count < 0) break
                            // The limit is checked before each write. For example, 32000 bytes
                            // already buffered plus a read of 4096 makes 36096, which is over
                            // 32768, so the check throws before the data is stored.
                            require(output.size() + count <= 32768)
                            output.write(buffer, 0, count)
                        }
                        output.toByteArray()
                    }
                    require(metadata.size <= 32768)
                    // Uses the platform default charset, which is UTF-8 on Android.
                    UpdateRelease.parse(String(metadata))
                } finally {
                    tracked.disconnect()
                    connection = null
                }
            }
            post {
                busy = false
                result.onSuccess { release ->
                    knownRelease = release
                    prefs.edit().putString("latestRelease", release.toJson()).apply()
                    prefs.edit().putLong("lastCheck", System.currentTimeMillis()).apply()
                    // A mandatory newer release closes any open dialog so the blocking offer can
                    // replace it. A non-mandatory one appears if the check was explicit or its
                    // code is not the stored dismissed code. For example, with dismissed 42 and
                    // release code 42, a silent check shows nothing.
                    if (release.newerThan(BuildConfig.VERSION_CODE.toLong(), Build.VERSION.SDK_INT)) {
                        if (mandatory(release)) {
                            dialog?.dismiss()
                            dialog = null
                        }
                        if (started && (mandatory(release) || explicit || prefs.getInt("dismissed", 0) != release.code)) {
                            showOffer(release)
                        }
                    } else if (serverRequired && started) {
                        showRequiredRetry()
                    } else if (explicit) {
                        toast("当前已是适用于本机的最新版本", "You have the latest version available for this device.")
                    }
                }
                // A failed silent check is quiet unless the required flag is set and no dialog is
                // open.
                result.onFailure {
                    if (serverRequired && started && dialog == null) showRequiredRetry()
                    else if (explicit) {
                        toast("无法检查更新，请检查网络后重试", "Unable to check for updates. Check your connection and retry.")
                    }
                }
            }
        }
    }

    // The timeouts are 15 s to connect and 30 s per read. Identity encoding keeps the content
    // length equal to the raw byte count checked in fetchArchive, and caching is off so each check
    // gets fresh metadata.
    private fun open(address: String) = connect(URL(address)).also { tracked ->
        connection = tracked
        tracked.connectTimeout = 15_000
        tracked.readTimeout = 30_000
        tracked.instanceFollowRedirects = false
        tracked.useCaches = false
        tracked.setRequestProperty("Accept-Encoding", "identity")
        tracked.setRequestProperty("Cache-Control", "no-cache")
    }

    private fun showOffer(release: UpdateRelease) {
        if (!started || dialog != null) return
        // A blocking offer cannot be cancelled, and its negative button closes the activity. A
        // non-blocking offer stores the release code as dismissed when the user picks Later.
        val blocking = mandatory(release)
        val alert = AlertDialog.Builder(activity)
            .setTitle(
                if (blocking) label("需要更新至 ${release.name}", "Update to ${release.name} required")
                else label("发现新版本 ${release.name}", "Version ${release.name} available")
            )
            .setMessage(
                "${label(release.notes, release.notesEn)}\n\n" +
                    label(
                        "下载大小：${release.bytes / 1024 / 1024} MB。下载后由系统确认安装，保留账号和应用数据。安装时 VPN 会暂时断开。",
                        "Download: ${release.bytes / 1024 / 1024} MB. Android will ask you to confirm installation. Your account and app data are kept. VPN disconnects during installation."
                    )
            )
            .setCancelable(!blocking)
            .setPositiveButton(label("下载更新", "Download update"), null)
            .apply {
                if (blocking) setNegativeButton(label("退出应用", "Exit app")) { _, _ -> activity.finish() }
                else setNegativeButton(label("稍后", "Later")) { _, _ ->
                    prefs.edit().putInt("dismissed", release.code).apply()
                }
            }
            .create()
        // The field is cleared only if it still points to this alert, so a newer dialog stays
        // tracked.
        alert.setOnDismissListener { if (dialog === alert) dialog = null }
        alert.show()
        // The listener is set after show so that a click during a busy check keeps the dialog open
        // instead of closing it automatically.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            if (busy) {
                toast("正在检查更新，请稍候", "Checking for updates. Please wait.")
                return@setOnClickListener
            }
            alert.dismiss()
            if (dialog === alert) dialog = null
            download(release)
        }
        dialog = alert
    }

    private fun showRequiredRetry() {
        // This dialog cannot be cancelled. Its three buttons exit, open the download page, or
        // retry with a silent check.
        if (!started || dialog != null || closed.get()) return
        val alert = AlertDialog.Builder(activity)
            .setTitle(label("需要更新 App", "App update required"))
            .setMessage(
                label(
                    "当前版本已停止连接服务。请检查网络后重试下载更新，或打开官网覆盖安装；无需登录或付款。",
                    "This version can no longer connect. Retry on a working network or install the update from our website. Sign-in and payment are not required to update."
                )
            )
            .setCancelable(false)
            .setNegativeButton(label("退出应用", "Exit app")) { _, _ -> activity.finish() }
            .setNeutralButton(label("官网更新", "Open download page")) { _, _ ->
                val opened = runCatching {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/download/")))
                }.isSuccess
                if (!opened) {
                    toast("无法打开浏览器，请重试", "Unable to open a browser. Retry.")
                    main.post { showRequiredRetry() }
                }
            }
            .setPositiveButton(label("重试下载更新", "Retry update")) { _, _ ->
                main.post { check(false) }
            }
            .create()
        alert.setOnDismissListener { if (dialog === alert) dialog = null }
        alert.show()
        dialog = alert
    }

    // cancelled is cleared and the progress dialog shown before the worker starts. The result
    // always closes the progress dialog. On success it stores pendingRelease so the file can be
    // restored after a restart. On failure it shows the error toast unless the user cancelled, and
    // offers a mandatory release again.
    private fun download(release: UpdateRelease) {
        if (busy || closed.get()) return
        busy = true
        cancelled.set(false)
        downloading = release
        downloadPercent = 0
        showProgress()
        worker.execute {
            val result = runCatching { fetchArchive(release) }
            post {
                busy = false
                downloading = null
                dialog?.dismiss()
                dialog = null
                result.onSuccess { archive ->
                    ready = release to archive
                    prefs.edit().putString("pendingRelease", release.toJson()).apply()
                    if (started) showReady()
                }
                result.onFailure {
                    if (!cancelled.get()) {
                        toast("更新下载或校验失败，请重试", "Download or verification failed. Retry the update.")
                    }
                    if (started && mandatory(release)) showOffer(release)
                }
            }
        }
    }

    private fun fetchArchive(release: UpdateRelease): File {
        val directory = File(activity.cacheDir, "verified-updates")
        directory.mkdirs()
        val archive = File(directory, "fast-vpn-${release.code}.apk")
        val temporary = File(directory, "download.part.apk")
        // A cached file for this release code is reused only if it passes verifyArchive again. If
        // it fails, the file is downloaded again.
        if (archive.exists() && runCatching { verifyArchive(archive, release) }.isSuccess) return archive
        val tracked = open(release.url)
        // Hard cap of ten minutes for the whole transfer, checked by the cancelled check alongside close,
        // cancel and interruption, independent of the per-read timeout.
        val deadline = System.nanoTime() + 10 * 60 * 1_000_000_000L
        try {
            require(tracked.responseCode == HttpURLConnection.HTTP_OK)
            // An unknown length (-1) is allowed. A known length must exactly match the release's
            // byte count.
            require(tracked.contentLengthLong == -1L || tracked.contentLengthLong == release.bytes)
            var lastPercent = -1
            tracked.inputStream.use { response ->
                release.copyVerified(
                    response,
                    temporary,
                    cancelled = {
                        closed.get() ||
                            cancelled.get() ||
                            Thread.currentThread().isInterrupted ||
                            System.nanoTime() > deadline
                    }
                ) { percent ->
                    if (percent != lastPercent) {
                        lastPercent = percent
                        post {
                            downloadPercent = percent
                            // downloadPercent is stored even while stopped, so a rebuilt progress
                            // dialog starts at the current value.
                            if (started) dialog?.setMessage("$percent%")
                        }
                    }
                }
            }
            // The full check runs on the finished temporary file before the rename. As a result,
            // the final archive name only ever holds a file that passed verifyArchive, and a
            // failed rename throws.
            verifyArchive(temporary, release)
            check(temporary.renameTo(archive)) { "Check failed." }
            return archive
        } finally {
            tracked.disconnect()
            connection = null
            // After a successful rename the temporary file is gone, so this delete only clears
            // partial or failed downloads.
            temporary.delete()
        }
    }

    private fun showProgress() {
        if (!started || dialog != null || closed.get()) return
        val alert = AlertDialog.Builder(activity)
            .setTitle(label("正在下载更新", "Downloading update"))
            .setMessage("$downloadPercent%")
            .setNegativeButton(label("取消下载", "Cancel download")) { _, _ ->
                cancelled.set(true)
                connection?.disconnect()
                downloading?.takeIf { mandatory(it) }?.let {
                    main.post { if (started && !closed.get()) showOffer(it) }
                }
            }
            .setCancelable(false)
            .create()
        alert.setOnDismissListener { if (dialog === alert) dialog = null }
        alert.show()
        dialog = alert
    }

    // Throws when any check fails: the exact byte length, the SHA-256 hash, parsing the file as a
    // package, or package compatibility with the installed app.
    private fun verifyArchive(file: File, release: UpdateRelease) {
        require(file.length() == release.bytes)
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Each byte becomes two lowercase hex digits, so 32 digest bytes give 64 characters. The
        // comparison with release.sha256 is case-sensitive.
        require(digest.digest().joinToString("") { "%02x".format(it) } == release.sha256)
        // From Android P on, the signing-certificate API is used; older versions read the legacy
        // signatures field.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        val archiveInfo = requireNotNull(
            activity.packageManager.getPackageArchiveInfo(file.path, flags)
        )
        val installed = activity.packageManager.getPackageInfo(activity.packageName, flags)

        fun PackageInfo.version(): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            longVersionCode
        } else {
            @Suppress("DEPRECATION") versionCode.toLong()
        }

        fun PackageInfo.signers(): Set<String> {
            val certificates = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION") signatures
            }
            // A null certificate array gives an empty signer set.
            return certificates.orEmpty().map { signature ->
                signature.toCharsString()
            }.toSet()
        }
        release.requireCompatiblePackage(
            candidatePackage = archiveInfo.packageName,
            candidateCode = archiveInfo.version(),
            candidateMinSdk = archiveInfo.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE,
            candidateSigners = archiveInfo.signers(),
            installedPackage = activity.packageName,
            installedCode = installed.version(),
            installedSigners = installed.signers(),
            sdk = Build.VERSION.SDK_INT
        )
    }

    private fun showReady() {
        val pending = ready ?: return
        if (!started || dialog != null) return
        // A mandatory release makes the dialog non-cancellable, and its only way out without
        // installing is leaving the app.
        val blocking = mandatory(pending.first)
        val alert = AlertDialog.Builder(activity)
            .setTitle(label("更新已下载", "Update downloaded"))
            .setMessage(label(
                "安装 ${pending.first.name}？系统会确认安装，VPN 将暂时断开。",
                "Install ${pending.first.name}? Android will confirm. VPN will disconnect temporarily."
            ))
            .setCancelable(!blocking)
            .setPositiveButton(label("安装更新", "Install update")) { _, _ ->
                main.post { install(pending) }
            }
            .apply {
                if (blocking) setNegativeButton(label("退出应用", "Exit app")) { _, _ -> activity.finish() }
                else setNegativeButton(label("稍后", "Later"), null)
            }
            .create()
        alert.setOnDismissListener { if (dialog === alert) dialog = null }
        alert.show()
        dialog = alert
    }

    private fun install(pending: Pair<UpdateRelease, File>) {
        if (!started || closed.get()) return
        // Without the install-unknown-apps permission, a dialog is shown first. No worker task
        // starts until the permission is granted.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            val blocking = mandatory(pending.first)
            val alert = AlertDialog.Builder(activity)
                .setTitle(label("允许本应用安装更新", "Allow app updates"))
                .setMessage(label(
                    "请在系统页面允许“闪电VPN”安装应用，再返回继续。本权限仅用于安装本应用的新版。",
                    "Allow fast VPN to install apps in Android settings, then return. This is used only to update fast VPN."
                ))
                .setCancelable(!blocking)
                .setPositiveButton(label("前往设置", "Open settings")) { _, _ ->
                    val opened = runCatching {
                        // The flag is written before the settings page opens, so onStart can
                        // resume the install on return. If the page cannot be opened, both copies
                        // of the flag are cleared.
                        permissionPending = true
                        prefs.edit().putBoolean("permissionPending", true).apply()
                        activity.startActivity(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
                        )
                    }.isSuccess
                    if (!opened) {
                        permissionPending = false
                        prefs.edit().remove("permissionPending").apply()
                        toast("无法打开设置，请稍后重试", "Unable to open settings. Please retry.")
                        main.post { showReady() }
                    }
                }
                .apply {
                    if (blocking) setNegativeButton(label("退出应用", "Exit app")) { _, _ -> activity.finish() }
                    else setNegativeButton(label("稍后", "Later"), null)
                }
                .create()
            alert.setOnDismissListener { if (dialog === alert) dialog = null }
            alert.show()
            dialog = alert
            return
        }
        // The file is checked again on the worker each time before the installer opens. On failure
        // the file, ready and pendingRelease are all dropped so the next attempt downloads again.
        if (busy) return
        busy = true
        worker.execute {
            val verified = runCatching { verifyArchive(pending.second, pending.first) }
            post {
                busy = false
                verified.onSuccess {
                    if (!started) return@onSuccess
                    runCatching {
                        // The authority must match a FileProvider declared with the package name
                        // plus .updates.
                        val uri = FileProvider.getUriForFile(
                            activity,
                            activity.packageName + ".updates",
                            pending.second
                        )
                        // The read grant flag and the clipData together give the installer
                        // permission to read the content URI.
                        activity.startActivity(
                            Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .apply { clipData = ClipData.newRawUri("APK update", uri) }
                        )
                    }.onFailure {
                        toast("无法打开安装页面，请重试", "Unable to open installer. Retry the update.")
                        showReady()
                    }
                }
                verified.onFailure {
                    ready = null
                    prefs.edit().remove("pendingRelease").apply()
                    pending.second.delete()
                    toast("安装包校验失败，请重新下载", "Package verification failed. Download again.")
                    if (mandatory(pending.first)) showOffer(pending.first)
                }
            }
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int) = Unit
}
