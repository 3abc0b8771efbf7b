/*
 * Runs the app's VPN connection as an Android VpnService that also serves as libbox's
 * PlatformInterface, so the core calls back here to open the tun device, protect sockets, list
 * interfaces and resolve names. A start command checks that a connection is wanted. It then sets
 * up libbox on a single worker thread and loops through allocating a node, building the core
 * config, starting the core and probing through the resulting tunnel network, for up to three
 * nodes per round. A shared generation counter ties every asynchronous task to one connection
 * lifecycle: each start, stop, failure or recovery moves it, and any task holding an older value
 * returns without acting. After a verified connection, a one-second stats poll feeds the live
 * traffic reading and a periodic health probe reconnects after three failures. An authorization
 * deadline on the main handler disconnects when the subscription expires or cannot be re-verified.
 */
package com.garlaza.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.OsConstants
import android.util.Base64

import go.Seq

import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.io.IOException
import java.net.HttpURLConnection
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.URL
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

class RegionVpnService : VpnService(), PlatformInterface {
    /**
     * Connection setup, health checks, recovery timers and teardown run here one at a time, so
     * fields such as retryCount, attempted, selected and core are changed in sequence rather than
     * concurrently.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    /**
     * Repository release calls run on their own thread, so teardown never waits on the network.
     * onDestroy shuts this down from the worker after the final closeCore, so that last release is
     * still queued and runs.
     */
    private val releaseWorker = Executors.newSingleThreadExecutor()
    private val authorizationWorker = Executors.newSingleThreadScheduledExecutor()
    /**
     * The refresh job runs on authorizationWorker, which onDestroy shuts down with shutdownNow.
     */
    private val authorizationRefresh = AuthorizationRefresh(authorizationWorker)

    /**
     * Runs its retry timers on the worker thread. Its schedule returns the delay in seconds that
     * recoverLater shows to the user. It is reset on every start, stop, success and destroy, and
     * told through networkAvailable when a new physical route appears.
     */
    private val recovery = VpnRecovery(worker)

    /**
     * Incremented on each deadline install and on each stop. A posted deadline acts only while the
     * epoch still equals the value captured when it was created, so a newer account or a stop
     * voids older timers without having to find them.
     */
    private val authorizationEpoch = java.util.concurrent.atomic.AtomicInteger()
    /**
     * Connection token. start, requestStop and onDestroy increment it. fail, recoverLater,
     * stopForBilling and the deadline use compareAndSet(token, token + 1), so only the first of
     * competing terminations for a token takes effect.
     */
    private val generation = java.util.concurrent.atomic.AtomicInteger()
    private val main = Handler(Looper.getMainLooper())
    /**
     * The deadline currently posted on main, kept so that a newer install or stopAuthorization can
     * remove it.
     */
    private var authorizationDeadline: Runnable? = null
    /**
     * Node ids already tried in the current round, passed to allocate. It is cleared on a fresh
     * start and on recovery, and after success it holds just the working node.
     */
    private val attempted = mutableSetOf<String>()
    /**
     * The allocation currently held from the repository. closeCore hands it back through release.
     */
    private var selected: SelectedConnection? = null
    /**
     * Loopback port picked for each attempt and written into the core config. The repository's
     * tunnel opener uses it as an HTTP proxy and refuses to connect while it is 0.
     */
    private var probePort = 0
    /**
     * Loopback port for the core's stats endpoint, polled by startTraffic with statsSecret.
     */
    private var statsPort = 0
    private var repository: NodeRepository? = null
    private var core: BoxService? = null
    /**
     * Set by openTun and cleared by closeTransport, the deadline and stopForBilling on different
     * threads, and read by the probes and the tunnel opener, so it is volatile.
     */
    @Volatile private var tun: ParcelFileDescriptor? = null
    /**
     * Listener that libbox supplies in startDefaultInterfaceMonitor. While it is null,
     * updateDefaultInterface still tracks route changes but reports nothing.
     */
    @Volatile private var interfaceListener: InterfaceUpdateListener? = null
    private var selectedRegion = "auto"
    /**
     * Attempts made in the current round, checked against MAX_ATTEMPTS. A value of 1 selects the
     * "connecting" state and text, and higher values select "reconnecting".
     */
    private var retryCount = 0
    private var healthTask: ScheduledFuture<*>? = null
    /**
     * A new id is made for every start command, so all diagnostics records of one connection
     * request share it.
     */
    private var diagnosticSession = UUID.randomUUID().toString()
    private val networkHealth = NetworkHealth()
    private var dnsRecovery = DnsRecovery()
    /**
     * Our own earlier tunnel networks, recorded at teardown so a probe never picks a stale VPN
     * network that still carries the tunnel address. closeTransport caps the set at 32.
     */
    private val retiredVpnNetworks = mutableSetOf<Network>()
    private val connectionProbe = ConnectionProbe()
    private val trafficWorker = Executors.newSingleThreadScheduledExecutor()
    private val trafficEpoch = java.util.concurrent.atomic.AtomicInteger()
    /**
     * Given to libbox as its local DNS transport. Names are resolved with getAllByName on the
     * physical network, so lookups bypass the tunnel. It throws UnknownHostException when no
     * physical network exists.
     */
    private val gatewayDns = PhysicalGatewayDns {
        (physicalNetwork() ?: throw java.net.UnknownHostException("Physical network unavailable"))
            .getAllByName(it).toList()
    }
    private var trafficTask: ScheduledFuture<*>? = null
    /**
     * Replaced, reset with newCore and sampled only inside trafficWorker tasks, so its state is
     * confined to that single thread.
     */
    private var trafficMeter = TrafficMeter()
    /**
     * Two random UUIDs joined together. The core config receives it and every stats request sends
     * it as a Bearer token.
     */
    private val statsSecret = "${UUID.randomUUID()}${UUID.randomUUID()}"
    /**
     * Preferred physical network. physicalNetwork keeps it when it is still a candidate, and the
     * callbacks fill or clear it.
     */
    @Volatile private var bestNetwork: Network? = null
    /**
     * Network that updateDefaultInterface saw last, compared on each call to detect a route
     * change.
     */
    private var monitoredNetwork: Network? = null
    private val connectivity by lazy { getSystemService(ConnectivityManager::class.java)!! }
    private val notifications by lazy { getSystemService(NotificationManager::class.java)!! }
    /**
     * When true, the notification omits the disconnect action and every published snapshot carries
     * the flag.
     */
    private var systemAlwaysOn = false
    /**
     * Elapsed-realtime value at the start command. The time until the first verified connection is
     * stored in LiveTraffic.connectionMs.
     */
    private var connectStarted = 0L

    /**
     * Seeds bestNetwork with the active network only when that network is not a VPN. It registers
     * a callback for internet-capable non-VPN networks and delivers events on the main looper, so
     * updateDefaultInterface runs on main.
     */
    override fun onCreate() {
        super.onCreate()
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL, "VPN 连接", NotificationManager.IMPORTANCE_LOW)
        )
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val network = connectivity.activeNetwork
        val physical = network?.let(connectivity::getNetworkCapabilities)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true
        bestNetwork = network.takeIf { physical }
        connectivity.registerNetworkCallback(request, networkCallback, main)
    }

    /**
     * A stop action goes straight to requestStop. Otherwise the service connects only when
     * VpnStartup.shouldConnect agrees, given the action, the stored request flag, consent and a
     * nonblank device token. Any exception while reading these counts as "don't connect" and stops
     * the service. START_STICKY asks the system to restart the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            requestStop()
            return START_NOT_STICKY
        }
        val settings = AppSettings(this)
        val shouldStart = runCatching {
            VpnStartup.shouldConnect(
                intent?.action,
                settings.store.read().optBoolean("vpn_connection_requested"),
                StoreConsent.accepted(this),
                settings.deviceToken().isNotBlank()
            )
        }.getOrDefault(false)
        if (!shouldStart) {
            stopSelf()
            return START_NOT_STICKY
        }
        // On Q and later the platform reports always-on directly. Earlier, a start whose action is
        // VpnService.SERVICE_INTERFACE is treated as system-initiated.
        systemAlwaysOn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isAlwaysOn
            else intent?.action == SERVICE_INTERFACE
        // A region passed in the intent takes priority over the stored selection.
        val region = intent?.getStringExtra(EXTRA_REGION) ?: settings.selectedRegion()
        // Stored as true before connecting. requestStop, fail and stopForBilling write it back to
        // false.
        settings.store.update { it.put("vpn_connection_requested", true) }
        recovery.reset()
        diagnosticSession = UUID.randomUUID().toString()
        ConnectionDiagnostics.flush(applicationContext)
        if (flags and START_FLAG_REDELIVERY != 0) {
            ConnectionDiagnostics.record(this, diagnosticSession, "service", "redelivered", 0, 0, region)
        }
        // The new token voids every health task, recovery timer, traffic sample and deadline left
        // from the previous connection.
        val token = generation.incrementAndGet()
        connectStarted = SystemClock.elapsedRealtime()
        trafficTask?.cancel(true)
        trafficEpoch.incrementAndGet()
        // The meter and live reading are reset on trafficWorker, so the meter is never touched
        // from another thread.
        trafficWorker.execute {
            trafficMeter = TrafficMeter()
            LiveTraffic.reading = TrafficReading()
            LiveTraffic.connectionMs = 0
        }
        // Timers from the previous connection must not fire against the new allocation.
        stopAuthorization()
        connectionProbe.cancel()
        publish("connecting", "", "", "正在分配线路")
        startForeground(NOTIFICATION_ID, notification("正在建立连接"))
        worker.execute {
            try {
                // Tears down any previous core and releases its node first. The token is rechecked
                // afterwards because a newer start may have arrived while teardown ran.
                closeCore()
                if (generation.get() != token) return@execute
                val root = filesDir.resolve("core").also { it.mkdirs() }
                // The Go bindings receive the application context before any libbox call.
                Seq.setContext(applicationContext)
                Libbox.setup(SetupOptions().apply {
                    basePath = root.absolutePath
                    workingPath = root.absolutePath
                    tempPath = cacheDir.absolutePath
                    fixAndroidStack = true
                })
                Libbox.setLocale("zh_CN")
                // The first opener connects straight over the physical network with no proxy,
                // bypassing the tunnel. The second goes through the core's local HTTP proxy on
                // probePort and fails while no tunnel exists.
                repository = RemoteRepository(
                    AppSettings(this),
                    { url -> (physicalNetwork() ?: throw IOException("Physical network unavailable")).openConnection(url, java.net.Proxy.NO_PROXY) as HttpURLConnection },
                    { url ->
                        if (tun == null || probePort == 0) throw IOException("Tunnel unavailable")
                        url.openConnection(java.net.Proxy(java.net.Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", probePort))) as HttpURLConnection
                    }
                )
                // Every start begins a clean round: no tried nodes, no attempts, fresh health and
                // DNS-recovery state.
                attempted.clear()
                selectedRegion = region
                retryCount = 0
                networkHealth.reset()
                dnsRecovery = DnsRecovery()
                connectNext(token)
            } catch (error: Exception) {
                if (generation.get() == token) ConnectionDiagnostics.record(this, diagnosticSession, "allocate", "failed", 0, 0, region, error = error)
                // Statuses 401, 402, 403 and 426 end the session through fail, which clears the
                // request flag. Any other error only schedules a delayed retry.
                if (error is ApiFailure && error.status in setOf(401, 402, 403, 426)) {
                    fail(token, error.message ?: "订阅不可用")
                } else {
                    recoverLater(token, "网络暂不可用，等待恢复连接")
                }
            }
        }
        return START_STICKY
    }

    /**
     * Tries up to MAX_ATTEMPTS nodes for the current token. Each pass allocates a node that
     * excludes attempted, picks ports, then builds and starts the core inside dnsRecovery.verify
     * and probes through the tunnel. Success starts traffic and health and returns. Billing errors
     * end through fail, allocation errors go straight to recoverLater, and core or probe failures
     * move to the next node. The health check also calls this after a success has reset retryCount
     * to 0, which gives it a fresh set of attempts.
     */
    private fun connectNext(token: Int) {
        // Tracks the phase that failed last, so the final message can name its stage.
        var failedPhase = "allocate"
        while (generation.get() == token && retryCount < MAX_ATTEMPTS) {
            // No attempt is used up while the device is offline; waiting is left to recoverLater.
            if (physicalNetwork() == null) {
                recoverLater(token, "网络已断开，等待网络恢复")
                return
            }
            closeCore()
            // Incremented before allocation, so the third argument is false on the first pass
            // (retryCount 1) and true on every retry.
            retryCount++
            var phase = "allocate"
            val attemptStarted = SystemClock.elapsedRealtime()
            var tunDiagnostics: List<String> = emptyList()
            try {
                val next = checkNotNull(repository).allocate(
                    ConnectionRetryPolicy.allocationRegion(selectedRegion),
                    attempted,
                    retryCount > 1
                )
                // An allocation that arrives after a stop or restart is handed back at once.
                if (generation.get() != token) {
                    release(next)
                    return
                }
                selected = next
                // Recorded right away, so the next pass excludes this node even if it fails.
                attempted += next.node.id
                // Accounts without authorization data start no refresh or deadline.
                next.authorization?.let { startAuthorization(token, it) }
                val node = next.node
                publish(
                    if (retryCount == 1) "connecting" else "reconnecting",
                    node.regionCode,
                    node.regionName,
                    if (retryCount == 1) "正在验证连接"
                    else ConnectionRetryPolicy.message(
                        selectedRegion,
                        retryCount,
                        MAX_ATTEMPTS
                    )
                )
                // Binds an ephemeral loopback port only to learn its number, then closes the
                // socket so the core can bind it.
                ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { probePort = it.localPort }
                // The stats port must differ from the probe port.
                while (true) {
                    statsPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
                    if (statsPort != probePort) break
                }
                val rules = RuleRouting.load(this)
                // verify runs the block with a DNS choice and may run it again after beforeFallback.
                // Each run first closes the previous core and tun. Each run returns a failed
                // result when the token went stale. It updates phase before each step, so the
                // catch below records the exact stage.
                val connected = dnsRecovery.verify(
                    stillCurrent = { generation.get() == token },
                    beforeFallback = {
                        ConnectionDiagnostics.record(this, diagnosticSession, "tunProbe", "failed", SystemClock.elapsedRealtime() - attemptStarted, retryCount, selectedRegion, next, probeResults = it.results)
                        publish("reconnecting", node.regionCode, node.regionName, "正在恢复域名解析")
                    }
                ) { dns ->
                    closeTransport()
                    if (generation.get() != token) return@verify DnsProbeResult(false, emptyList())
                    phase = "newService"
                    core = Libbox.newService(CoreConfig.build(
                        node, probePort, rules, statsPort, statsSecret, dns
                    ), this)
                    phase = "start"
                    core!!.start()
                    if (generation.get() != token) return@verify DnsProbeResult(false, emptyList())
                    phase = "tunProbe"
                    val reachable = probeTun(token, coldStart = true)
                    tunDiagnostics = tunProbeResults
                    DnsProbeResult(reachable, tunDiagnostics)
                }.also { tunDiagnostics = it.results }
                // Throws IllegalStateException with phase still at its last value, usually
                // tunProbe. The catch below then moves on to the next node.
                check(connected.passed) { "VPN validation failed" }
                // A stop can land between verification and this point, and the freshly started
                // core must not outlive it.
                if (generation.get() != token) {
                    closeCore()
                    return
                }
                networkHealth.reset()
                recovery.reset()
                ConnectionDiagnostics.record(this, diagnosticSession, "tunProbe", "connected", SystemClock.elapsedRealtime() - attemptStarted, retryCount, selectedRegion, next, probeResults = tunDiagnostics)
                // After success, attempted holds only the working node, so a later reconnect from
                // the health check allocates a different one.
                retryCount = 0
                attempted.clear()
                attempted += node.id
                publish("connected", node.regionCode, node.regionName, "连接已验证", System.currentTimeMillis())
                LiveTraffic.connectionMs = SystemClock.elapsedRealtime() - connectStarted
                startTraffic(token)
                scheduleHealth(token)
                return
            } catch (error: Exception) {
                // Only failures of the current token are recorded; stale attempts stay silent.
                if (generation.get() == token) ConnectionDiagnostics.record(this, diagnosticSession, phase, "failed", SystemClock.elapsedRealtime() - attemptStarted, retryCount, selectedRegion, selected, error, tunDiagnostics)
                if (error is ApiFailure && error.status in setOf(401, 402, 403, 426)) {
                    fail(token, error.message ?: "订阅不可用")
                    return
                }
                failedPhase = phase
                debugFailure(phase, error)
                // The failed node is released before the next pass allocates another one.
                closeCore()
                if (generation.get() != token) return
                // An allocation failure is not retried inside this loop; it waits for recovery
                // instead.
                if (phase == "allocate") {
                    recoverLater(token, "线路服务暂不可用，网络恢复后自动重试")
                    return
                }
            }
        }
        // Reached when every attempt failed. The message depends on whether the region was
        // automatic and appends the failureStage label of the last failed phase.
        if (generation.get() == token) {
            recoverLater(
                token,
                (if (selectedRegion == "auto") "自动连接失败，已尝试其他可用线路；请刷新或手动选择地区"
                else "当前地区连接失败，已尝试同地区可用线路；请刷新或更换地区") +
                    "（${failureStage(failedPhase)}；Android ${Build.VERSION.RELEASE} / v${BuildConfig.VERSION_NAME}）"
            )
        }
    }

    /**
     * Maps a phase name to the stage label shown to the user; any unlisted phase gets the generic
     * C0 label.
     */
    private fun failureStage(phase: String) = when (phase) {
        "allocate" -> "线路分配失败 / C1"
        "newService" -> "连接配置失败 / C2"
        "start" -> "VPN 启动失败 / C3"
        "proxyProbe" -> "代理通路验证失败 / C4"
        "tunProbe" -> "系统 VPN 联网验证失败 / C5"
        else -> "连接失败 / C0"
    }

    /**
     * Recursively adds to result every string of three or more characters found in a JSON tree. It
     * visits object values (not keys) and array elements and ignores other types. For example,
     * {"a":["xy","host"]} adds only "host".
     */
    private fun collect(result: MutableSet<String>, value: Any?) {
        when (value) {
            is JSONObject -> value.keys().forEach { collect(result, value.opt(it)) }
            is JSONArray -> repeat(value.length()) { collect(result, value.opt(it)) }
            is String -> if (value.length >= 3) result += value
        }
    }

    /**
     * Replaces any pending check. The default delay is 20 s while no failures are recorded and 3 s
     * otherwise. A check goes to recoverLater when offline and probes the tunnel against a path
     * snapshot. When record returns null, or the path is no longer current, it reruns in 1 s. At
     * three or more failures it calls connectNext on this worker thread with the same token;
     * otherwise it reschedules.
     */
    private fun scheduleHealth(token: Int, delaySeconds: Long = if (networkHealth.failureCount() == 0) 20L else 3L) {
        healthTask?.cancel(false)
        healthTask = worker.schedule({
            if (generation.get() != token) return@schedule
            if (physicalNetwork() == null) {
                recoverLater(token, "网络已断开，等待网络恢复")
                return@schedule
            }
            val checkStarted = SystemClock.elapsedRealtime()
            val path = networkHealth.snapshot()
            val healthy = probeTun(token, coldStart = false, path = path)
            if (generation.get() != token) return@schedule
            val failures = networkHealth.record(path, healthy) ?: run {
                scheduleHealth(token, 1)
                return@schedule
            }
            if (!healthy && generation.get() == token) ConnectionDiagnostics.record(
                this, diagnosticSession, "health", "failed", SystemClock.elapsedRealtime() - checkStarted,
                failures, selectedRegion, selected, probeResults = tunProbeResults
            )
            if (generation.get() != token) return@schedule
            when {
                !networkHealth.isCurrent(path) -> scheduleHealth(token, 1)
                failures >= 3 -> connectNext(token)
                else -> scheduleHealth(token)
            }
        }, delaySeconds, TimeUnit.SECONDS)
    }

    /**
     * Detail lines from the most recent tunnel probe, cleared at the start of each probe and
     * copied into diagnostics records.
     */
    private var tunProbeResults: List<String> = emptyList()

    /**
     * Waits through NetworkReadiness for our VPN network to appear, sleeping at most 250 ms
     * between polls. It gives up when the token changes, tun is gone or the health path moved. It
     * then runs ConnectionProbe with connections opened on that network and no proxy, so the check
     * follows the system's own route through the tunnel. It returns false if no such network
     * appears.
     */
    private fun probeTun(
        token: Int,
        coldStart: Boolean = false,
        path: Long? = null
    ): Boolean {
        tunProbeResults = emptyList()
        val entry = NetworkReadiness<Network>(
            { SystemClock.elapsedRealtime() },
            pause = { delay -> Thread.sleep(minOf(delay, 250)) }
        ).await(
            stillCurrent = { generation.get() == token && tun != null && (path == null || networkHealth.isCurrent(path)) },
            find = {
                // The tunnel network is recognised by its interface address.
                (listOfNotNull(connectivity.activeNetwork) + connectivity.allNetworks)
                    .distinct().firstOrNull { network ->
                        network !in retiredVpnNetworks &&
                        connectivity.getNetworkCapabilities(network)
                            ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true &&
                        connectivity.getLinkProperties(network)?.linkAddresses
                            ?.any { it.address.hostAddress == "172.19.0.1" } == true
                    }
            }
        ) ?: return false
        return connectionProbe.check({ generation.get() == token && (path == null || networkHealth.isCurrent(path)) }, coldStart) {
            entry.openConnection(URL(it), java.net.Proxy.NO_PROXY) as HttpURLConnection
        }.also { tunProbeResults = connectionProbe.lastResults }
    }

    /**
     * Installs a deadline from the initial account, then registers a refresh job for this token.
     * Each successful refresh installs a new deadline, which supersedes the old one. A billing
     * status stops the connection. Other errors are only recorded, so the pending deadline still
     * fires if no refresh succeeds in time.
     */
    private fun startAuthorization(token: Int, initial: BillingAccount) {
        installAuthorizationDeadline(token, initial)
        authorizationRefresh.ensure(token) {
            if (generation.get() != token) return@ensure
            val started = SystemClock.elapsedRealtime()
            try {
                val account = checkNotNull(repository).account().requireActive()
                if (generation.get() == token) installAuthorizationDeadline(token, account)
            } catch (error: Exception) {
                if (generation.get() == token) {
                    ConnectionDiagnostics.record(
                        this, diagnosticSession, "authorization", "failed",
                        SystemClock.elapsedRealtime() - started, 0, selectedRegion,
                        selected, error = error
                    )
                }
                if (error is ApiFailure && error.status in setOf(401, 402, 403, 426)) {
                    stopForBilling(token, error.message ?: "订阅不可用")
                }
            }
        }
    }

    /**
     * The wait is the smaller of the remaining entitlement and two minutes. For example, with 45 s
     * left it waits 45 000 ms and then stops for billing. With 10 minutes left it waits 120 000
     * ms, and if no refresh reinstalls the deadline first, it drops the tunnel and schedules a
     * recovery. The epoch is captured here and checked on main both when installing and when
     * firing.
     */
    private fun installAuthorizationDeadline(token: Int, account: BillingAccount) {
        val epoch = authorizationEpoch.incrementAndGet()
        val active = account.entitlement.remainingMillis(SystemClock.elapsedRealtime())
        val wait = minOf(active, 120_000L)
        val message = if (active <= 120_000L) {
            "订阅已到期，VPN 已断开"
        } else {
            "超过两分钟无法验证订阅，VPN 已断开"
        }
        main.post {
            // A newer install or a stopAuthorization call has made this one obsolete.
            if (generation.get() != token || authorizationEpoch.get() != epoch) return@post
            authorizationDeadline?.let(main::removeCallbacks)
            val deadline = Runnable {
                if (generation.get() != token || authorizationEpoch.get() != epoch) return@Runnable
                if (active <= 120_000L) {
                    stopForBilling(token, message)
                } else {
                    // compareAndSet makes this a no-op if another path already moved the token.
                    // tun is closed at once on main so traffic stops. Closing the core is left to
                    // recoverLater on the worker, whose own compareAndSet expects the new value
                    // next.
                    val next = token + 1
                    if (generation.compareAndSet(token, next)) {
                        ConnectionDiagnostics.record(
                            this, diagnosticSession, "authorizationDeadline", "failed",
                            0, 0, selectedRegion, selected
                        )
                        stopAuthorization()
                        connectionProbe.cancel()
                        runCatching { tun?.close() }
                        tun = null
                        worker.execute {
                            if (generation.get() == next) {
                                recoverLater(next, "订阅验证暂时不可用，正在重新验证")
                            }
                        }
                    }
                }
            }
            authorizationDeadline = deadline
            main.postDelayed(deadline, wait)
        }
    }

    /**
     * Bumping the epoch also voids deadlines that were posted to main but not yet installed.
     */
    private fun stopAuthorization() {
        authorizationEpoch.incrementAndGet()
        authorizationRefresh.stop()
        authorizationDeadline?.let(main::removeCallbacks)
        authorizationDeadline = null
    }

    /**
     * Ends the connection once per token and clears the request flag. tun is closed immediately on
     * the calling thread, while the core is closed later on the worker. The error state is
     * published and the service stops on main only if no newer generation started in between.
     */
    private fun stopForBilling(token: Int, message: String) {
        val next = token + 1
        if (!generation.compareAndSet(token, next)) return
        recovery.reset()
        runCatching {
            AppSettings(this).store.update { it.put("vpn_connection_requested", false) }
        }
        ConnectionDiagnostics.record(
            this,
            diagnosticSession,
            "authorizationDeadline",
            "failed",
            0,
            0,
            selectedRegion,
            selected
        )
        stopAuthorization()
        connectionProbe.cancel()
        runCatching { tun?.close() }
        worker.execute {
            closeCore()
            if (generation.get() != next) return@execute
            publish("error", selectedRegion, "", message)
            main.post {
                if (generation.get() == next) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        }
    }

    /**
     * Increments the token unconditionally, so work from any earlier token is voided. The worker
     * closes the core, publishes idle, and main stops the service unless a new start arrived
     * meanwhile.
     */
    private fun requestStop() {
        recovery.reset()
        runCatching {
            AppSettings(this).store.update { it.put("vpn_connection_requested", false) }
        }
        stopAuthorization()
        val token = generation.incrementAndGet()
        connectionProbe.cancel()
        val current = VpnState.value
        publish("disconnecting", current.regionCode, current.regionName, "正在断开")
        worker.execute {
            closeCore()
            if (generation.get() != token) return@execute
            publish("idle", "", "", "尚未连接")
            main.post {
                if (generation.get() == token) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        }
    }

    /**
     * Runs on the worker. Unlike stopForBilling, it closes the core synchronously before
     * publishing the error and stopping.
     */
    private fun fail(token: Int, message: String) {
        val next = token + 1
        if (!generation.compareAndSet(token, next)) return
        recovery.reset()
        runCatching {
            AppSettings(this).store.update { it.put("vpn_connection_requested", false) }
        }
        stopAuthorization()
        closeCore()
        publish("error", selectedRegion, "", message)
        main.post {
            if (generation.get() == next) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    /**
     * Transport goes first, then the held node is handed to release, which runs on releaseWorker.
     */
    private fun closeCore() {
        closeTransport()
        selected?.let(::release)
        selected = null
    }

    /**
     * Bumps the traffic epoch so an in-flight sample discards its result. Cancels the probe and
     * health check, then records our live tunnel networks as retired before closing the core and
     * then tun.
     */
    private fun closeTransport() {
        trafficEpoch.incrementAndGet()
        trafficTask?.cancel(true)
        trafficTask = null
        LiveTraffic.reading = LiveTraffic.reading.copy(uploadRate = 0, downloadRate = 0)
        connectionProbe.cancel()
        healthTask?.cancel(false)
        healthTask = null
        if (tun != null) {
            // Remember the outgoing tunnel networks so probes skip them.
            connectivity.allNetworks.forEach { network ->
                val capabilities = connectivity.getNetworkCapabilities(network)
                if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true &&
                    connectivity.getLinkProperties(network)?.linkAddresses?.any {
                        it.address.hostAddress == "172.19.0.1"
                    } == true
                ) {
                    retiredVpnNetworks += network
                }
            }
        }
        // mutableSetOf keeps insertion order, so first() is the oldest entry and the set keeps the
        // 32 most recent networks.
        while (retiredVpnNetworks.size > 32) {
            retiredVpnNetworks -= retiredVpnNetworks.first()
        }
        runCatching { core?.close() }
        core = null
        runCatching { tun?.close() }
        tun = null
    }

    /**
     * A new epoch and a copy of statsPort tie this poll to one core. newCore is queued before the
     * first sample on the same single thread, so it runs first. Every second, with fixed delay,
     * the poll fetches /connections with 800 ms timeouts and a 2 MiB body cap. It skips non-200
     * replies and discards results whose epoch went stale during the read.
     */
    private fun startTraffic(token: Int) {
        val epoch = trafficEpoch.incrementAndGet()
        val port = statsPort
        trafficWorker.execute {
            trafficMeter.newCore()
        }
        trafficTask = trafficWorker.scheduleWithFixedDelay({
            if (generation.get() != token || trafficEpoch.get() != epoch) return@scheduleWithFixedDelay
            val connection = URL("http://127.0.0.1:$port/connections")
                .openConnection(java.net.Proxy.NO_PROXY) as HttpURLConnection
            try {
                connection.connectTimeout = 800
                connection.readTimeout = 800
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Authorization", "Bearer $statsSecret")
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return@scheduleWithFixedDelay
                val body = connection.inputStream.use { readBytesBounded(it, 2 * 1024 * 1024) }
                val snapshot = JSONObject(String(body, Charsets.UTF_8))
                if (generation.get() != token || trafficEpoch.get() != epoch) {
                    return@scheduleWithFixedDelay
                }
                LiveTraffic.reading = trafficMeter.sample(
                    snapshot.getLong("uploadTotal"),
                    snapshot.getLong("downloadTotal"),
                    SystemClock.elapsedRealtime()
                )
            } catch (ignored: Exception) {
                // A failed sample is skipped; the next tick tries again.
            } finally {
                connection.disconnect()
            }
        }, 0, 1, TimeUnit.SECONDS)
    }

    /**
     * Reads until end of stream and returns the bytes, which is an empty array for an empty
     * stream. require throws IllegalArgumentException as soon as the running total would exceed
     * maximum, so a 2 MiB cap fails on the read that crosses 2 097 152 bytes.
     */
    private fun readBytesBounded(input: java.io.InputStream, maximum: Int): ByteArray {
        val output = java.io.ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return output.toByteArray()
            require(output.size() + read <= maximum)
            output.write(buffer, 0, read)
        }
    }

    /**
     * Moves the token on once, tears down and resets the round, then asks recovery to call
     * connectNext with the new token. For example, token 5 becomes 6 and the timer runs
     * connectNext(6) only while the generation is still 6. The returned delay in seconds is
     * appended to the message.
     */
    private fun recoverLater(token: Int, message: String) {
        val next = token + 1
        if (!generation.compareAndSet(token, next)) return
        stopAuthorization()
        closeCore()
        retryCount = 0
        attempted.clear()
        networkHealth.reset()
        val delay = recovery.schedule({ generation.get() == next }) {
            if (generation.get() == next) connectNext(next)
        }
        publish("reconnecting", selectedRegion, "", "$message；${delay}秒后自动重试")
    }

    /**
     * Does nothing when no repository exists or releaseWorker is already shut down. Release errors
     * are swallowed.
     */
    private fun release(connection: SelectedConnection) {
        val repo = repository ?: return
        if (!releaseWorker.isShutdown) releaseWorker.execute { runCatching { repo.release(connection) } }
    }

    private fun debugFailure(phase: String, error: Exception) {
    }

    /**
     * Every state is published as a snapshot carrying systemAlwaysOn. Only the connecting,
     * connected and reconnecting states also refresh the notification on main, prefixing the
     * region name when it is nonblank.
     */
    private fun publish(
        state: String,
        code: String,
        name: String,
        message: String,
        startedAt: Long = 0
    ) {
        VpnState.publish(VpnSnapshot(state, code, name, message, startedAt, systemAlwaysOn))
        if (state in setOf("connecting", "connected", "reconnecting")) main.post {
            val detail = if (name.isBlank()) message else "$name · $message"
            notifications.notify(NOTIFICATION_ID, notification(detail))
        }
    }

    /**
     * Language falls back to non-English if settings cannot be read. The open and stop intents use
     * request codes 0 and 1, so they remain separate PendingIntents. The disconnect action is left
     * out under always-on.
     */
    private fun notification(text: String): Notification {
        val english = runCatching { AppSettings(this).isEnglish() }.getOrDefault(false)
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, RegionVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_vpn_notification)
            .setContentTitle(I18n.text("闪电VPN", english))
            .setContentText(I18n.text(text, english))
            .setContentIntent(open)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
        if (!systemAlwaysOn) {
            builder.addAction(
                Notification.Action.Builder(
                    null,
                    I18n.text("断开", english),
                    stop
                ).build()
            )
        }
        return builder.build()
    }

    /**
     * Losing VPN permission goes through the normal stop path.
     */
    override fun onRevoke() {
        requestStop()
        super.onRevoke()
    }

    /**
     * The generation is bumped first, so every pending task becomes a no-op. closeCore is queued
     * on the worker before worker.shutdown, so it still runs. releaseWorker is shut down after
     * that closeCore, so the final release is still queued.
     */
    override fun onDestroy() {
        recovery.reset()
        generation.incrementAndGet()
        connectionProbe.close()
        trafficWorker.shutdownNow()
        stopAuthorization()
        authorizationWorker.shutdownNow()
        gatewayDns.close()
        runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
        worker.execute {
            closeCore()
            releaseWorker.shutdown()
        }
        worker.shutdown()
        if (VpnState.value.active) VpnState.publish(VpnSnapshot())
        super.onDestroy()
    }

    /**
     * Keeps the socket out of the VPN's routing. A failure throws, so libbox sees the error
     * instead of an unprotected socket.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        check(protect(fd)) { "Socket protection failed" }
    }

    /**
     * Refuses when VPN permission is not held. It adds every IPv4 and IPv6 address from the
     * options, routes all traffic of both families and sets one DNS server. It binds the tunnel to
     * the current physical network when one exists. The descriptor is kept in tun for
     * closeTransport to close, and only its raw fd number is returned.
     */
    override fun openTun(options: TunOptions): Int {
        if (prepare(this) != null) throw IllegalStateException("VPN permission missing")
        val builder = Builder().setSession("fast VPN").setMtu(options.mtu)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
        val inet4Address: RoutePrefixIterator = options.inet4Address
        while (inet4Address.hasNext()) {
            val prefix = inet4Address.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }
        val inet6Address: RoutePrefixIterator = options.inet6Address
        while (inet6Address.hasNext()) {
            val prefix = inet6Address.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }
        builder.addRoute("0.0.0.0", 0).addRoute("::", 0)
            .addDnsServer(options.dnsServerAddress.value)
        physicalNetwork()?.let { builder.setUnderlyingNetworks(arrayOf(it)) }
        return (builder.establish() ?: throw IllegalStateException("VPN establishment rejected"))
            .also { tun = it }.fd
    }

    /**
     * Returns the active network when it is not a VPN. Otherwise it picks among internet-capable
     * non-VPN networks, preferring validated ones, and within a group keeps the current
     * bestNetwork if present. For example, with the VPN active and validated Wi-Fi and cellular
     * networks, a bestNetwork of cellular stays cellular. It returns null, and clears bestNetwork,
     * when there are no candidates.
     */
    private fun physicalNetwork(): Network? {
        connectivity.activeNetwork?.let { active ->
            val capabilities = connectivity.getNetworkCapabilities(active)
            if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true) {
                bestNetwork = active
                return active
            }
        }
        val candidates = connectivity.allNetworks.filter {
            connectivity.getNetworkCapabilities(it)?.let { items ->
                items.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    items.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            } == true
        }
        val validated = candidates.filter {
            connectivity.getNetworkCapabilities(it)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        }
        bestNetwork = validated.firstOrNull { it == bestNetwork }
            ?: validated.firstOrNull()
            ?: candidates.firstOrNull { it == bestNetwork }
                ?: candidates.firstOrNull()
        return bestNetwork
    }

    /**
     * Delivered on main. Availability only fills an empty preference, while loss and every change
     * re-run updateDefaultInterface.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (bestNetwork == null) bestNetwork = network
            ConnectionDiagnostics.flush(applicationContext)
        }

        override fun onLost(network: Network) {
            if (bestNetwork == network) bestNetwork = null
            main.post(::updateDefaultInterface)
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            main.post(::updateDefaultInterface)
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            main.post(::updateDefaultInterface)
        }
    }

    /**
     * A change of physical network resets health and, when a network exists, tells recovery.
     * libbox gets an empty name with index -1 when there is no usable interface. Otherwise the
     * tunnel's underlying network is updated and the name, index and a metered flag are reported.
     * When connected, a route change also queues a health check in one second for the current
     * token.
     */
    private fun updateDefaultInterface() {
        val network = physicalNetwork()
        val routeChanged = monitoredNetwork != network
        monitoredNetwork = network
        if (routeChanged) networkHealth.reset()
        if (routeChanged && network != null) recovery.networkAvailable()
        val listener = interfaceListener ?: return
        val properties = network?.let(connectivity::getLinkProperties)
        val name = properties?.interfaceName
        val networkInterface = name?.let { runCatching { NetworkInterface.getByName(it) }.getOrNull() }
        if (network == null || name == null || networkInterface == null) {
            listener.updateDefaultInterface("", -1, false, false)
        } else {
            val capabilities = connectivity.getNetworkCapabilities(network)
            runCatching { setUnderlyingNetworks(arrayOf(network)) }
            listener.updateDefaultInterface(
                name,
                networkInterface.index,
                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) != true,
                false
            )
        }
        if (routeChanged && network != null && VpnState.value.state == "connected") {
            val token = generation.get()
            worker.execute {
                if (generation.get() == token && VpnState.value.state == "connected") {
                    scheduleHealth(token, 1)
                }
            }
        }
    }

    /**
     * Reports the current default interface immediately, so libbox does not wait for the next
     * network event.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        interfaceListener = listener
        updateDefaultInterface()
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        interfaceListener = null
    }

    /**
     * Builds a snapshot of non-VPN networks that have link properties and a resolvable interface.
     * IPv6 addresses are rebuilt from raw bytes, which drops the scope suffix from the host
     * address text. Type codes are 0 for Wi-Fi, 1 for cellular, 2 for Ethernet and 3 for anything
     * else. MTU falls back to 1500 when it cannot be read.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val interfaces = connectivity.allNetworks.mapNotNull { network ->
            val properties = connectivity.getLinkProperties(network) ?: return@mapNotNull null
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return@mapNotNull null
            val name = properties.interfaceName ?: return@mapNotNull null
            val physical = runCatching { NetworkInterface.getByName(name) }.getOrNull()
                ?: return@mapNotNull null
            io.nekohasekai.libbox.NetworkInterface().apply {
                setName(physical.name)
                index = physical.index
                mtu = runCatching { physical.mtu }.getOrDefault(1500)
                val addresses = physical.interfaceAddresses.map {
                    val address = if (it.address is Inet6Address) {
                        Inet6Address.getByAddress(it.address.address)
                    } else {
                        it.address
                    }
                    "${address.hostAddress}/${it.networkPrefixLength}"
                }
                setAddresses(BoxStrings(addresses))
                val dnsServers = properties.dnsServers.mapNotNull { it.hostAddress }
                setDNSServer(BoxStrings(dnsServers))
                type = when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                }
                flags = OsConstants.IFF_UP or OsConstants.IFF_RUNNING or
                    (if (physical.isLoopback) OsConstants.IFF_LOOPBACK else 0) or
                    (if (physical.isPointToPoint) OsConstants.IFF_POINTOPOINT else 0) or
                    (if (physical.supportsMulticast()) OsConstants.IFF_MULTICAST else 0)
                metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            }
        }.iterator()
        return object : NetworkInterfaceIterator {
            override fun hasNext() = interfaces.hasNext()
            override fun next(): io.nekohasekai.libbox.NetworkInterface = interfaces.next()
        }
    }

    /**
     * Below Q, findConnectionOwner always returns -1, so libbox is told to look up owners through
     * procfs instead.
     */
    override fun useProcFS() = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int
    ): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1
        return connectivity.getConnectionOwnerUid(
            ipProtocol,
            InetSocketAddress(sourceAddress, sourcePort),
            InetSocketAddress(destinationAddress, destinationPort)
        )
    }

    /**
     * Returns the first package sharing the uid, or an empty string when none is known.
     */
    override fun packageNameByUid(uid: Int) =
        packageManager.getPackagesForUid(uid)?.firstOrNull().orEmpty()

    /**
     * getApplicationInfo throws NameNotFoundException for an unknown package.
     */
    override fun uidByPackageName(packageName: String) =
        packageManager.getApplicationInfo(packageName, 0).uid

    override fun underNetworkExtension() = false

    override fun includeAllNetworks() = false

    override fun localDNSTransport(): LocalDNSTransport = gatewayDns

    override fun clearDNSCache() = Unit

    override fun readWIFIState(): WIFIState? = null

    /**
     * Loads the AndroidCAStore with no parameters and turns each certificate into a PEM block with
     * single-line Base64, skipping aliases that have no certificate.
     */
    override fun systemCertificates(): StringIterator {
        val store = KeyStore.getInstance("AndroidCAStore").apply { load(null) }
        return BoxStrings(
            buildList {
                val aliases = store.aliases()
                while (aliases.hasMoreElements()) {
                    val certificate = store.getCertificate(aliases.nextElement()) ?: continue
                    add(
                        "-----BEGIN CERTIFICATE-----\n" +
                            Base64.encodeToString(certificate.encoded, Base64.NO_WRAP) +
                            "\n-----END CERTIFICATE-----"
                    )
                }
            }
        )
    }

    override fun writeLog(message: String) {
    }

    override fun usePlatformAutoDetectInterfaceControl() = true

    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) = Unit

    companion object {
        const val ACTION_CONNECT = "com.garlaza.app.CONNECT"
        const val ACTION_STOP = "com.garlaza.app.STOP"
        const val EXTRA_REGION = "region_code"
        private const val CHANNEL = "garlaza.vpn"
        private const val NOTIFICATION_ID = 101
        /**
         * Number of nodes tried per round before connectNext gives up and schedules a recovery.
         */
        private const val MAX_ATTEMPTS = 3
    }

    /**
     * Wraps a list for libbox. len reports the full size even after iteration has started.
     */
    private class BoxStrings(values: List<String>) : StringIterator {
        private val items = values.iterator()
        private val size = values.size
        override fun len() = size
        override fun hasNext() = items.hasNext()
        override fun next() = items.next()
    }

}
