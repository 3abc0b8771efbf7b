/*
 * Records connection-diagnostic events and uploads them in batches. record builds a JSON event
 * from the device, the non-VPN network's transport, the stage and an error category. It then hands
 * the event to a single-thread persistence executor, which appends it to a per-device outbox in
 * the settings store and calls flush. flush uses the queued flag so that at most one upload task
 * is scheduled at a time. That task posts up to 20 events over the physical network, removes the
 * ids the server accepted, and schedules itself again after 60 seconds while events remain
 * unaccepted or the send did not finish. Consent is checked on entry and again inside every store
 * update.
 */
package com.garlaza.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLException

object ConnectionDiagnostics {
  @Volatile
  var foreground = false
  /**
   * Runs flush tasks one at a time, each after its requested delay in seconds.
   */
  private val executor: ScheduledExecutorService =
    Executors.newSingleThreadScheduledExecutor()
  /**
   * Serializes outbox appends so they run off the caller's thread and never overlap each other.
   */
  private val persistence: ExecutorService =
    Executors.newSingleThreadExecutor()
  /**
   * True from the moment a flush task is scheduled until its finally block runs; this keeps a
   * second upload from being queued alongside it.
   */
  private val queued = AtomicBoolean(false)
  private val gate = Any()

  fun enabled(context: Context): Boolean =
    StoreConsent.accepted(context)

  /**
   * The first category in the when order wins if it appears anywhere in the chain. SSLException
   * and SocketTimeoutException are IOExceptions, so they are tested before "network". For example,
   * an IOException whose cause is an SSLException yields "tls".
   */
  fun errorKind(error: Throwable?): String {
    if (error == null) return "none"
    // Walk the cause chain, stopping at a repeated cause or after 16 entries.
    val chain = mutableListOf<Throwable>()
    var current: Throwable? = error
    while (current != null && chain.size < 16) {
      val step: Throwable = current
      // Identity comparison stops self-referencing cause cycles.
      if (chain.any { it === step }) break
      chain.add(step)
      current = step.cause
    }
    return when {
      chain.any { it is ApiFailure } -> "api"
      chain.any { it is SSLException } -> "tls"
      chain.any { it is SocketTimeoutException } -> "timeout"
      chain.any { it is UnknownHostException } -> "dns"
      chain.any { it is IOException } -> "network"
      chain.any { it is IllegalStateException } -> "validation"
      else -> "other"
    }
  }

  /**
   * A concrete error category wins. Otherwise the probes decide when they agree: null error with
   * ["timeout","timeout"] gives "timeout", while ["timeout","dns"] has no single value and gives
   * "validation". Empty results fall back to "none" or "validation".
   */
  fun failureKind(error: Throwable?, results: List<String>): String {
    val fallback = errorKind(error)
    if (fallback != "none" && fallback != "validation") return fallback
    val signal = results
      .filterNot { it == "not_run" || it == "pending" }
      .distinct()
      .singleOrNull()
    if (signal != null && signal in setOf("timeout", "dns", "tls", "network")) return signal
    return if (results.isNotEmpty()) "validation" else fallback
  }

  /**
   * Keeps letters, digits, space and . _ ( ) -, then truncates to 64 characters.
   */
  private fun text(value: String): String =
    value.filter { it.isLetterOrDigit() || it in " ._()-" }.take(64)

  // First non-VPN network with internet capability, preferring the active one.
  private fun physical(context: Context): Network? {
    val manager = context.getSystemService(ConnectivityManager::class.java)!!
    // The active network is added first so firstOrNull prefers it; distinct drops its second
    // appearance from allNetworks.
    val candidates = buildList {
      manager.activeNetwork?.let(::add)
      addAll(manager.allNetworks)
    }.distinct()
    return candidates.firstOrNull { network ->
      val capabilities = manager.getNetworkCapabilities(network)
      capabilities?.hasCapability(
        NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
      ) == true &&
        capabilities.hasCapability(
          NetworkCapabilities.NET_CAPABILITY_INTERNET,
        )
    }
  }

  fun record(
    context: Context,
    session: String,
    stage: String,
    outcome: String,
    elapsed: Long = 0L,
    attempt: Int = 0,
    region: String = "auto",
    connection: SelectedConnection? = null,
    error: Throwable? = null,
    probeResults: List<String> = emptyList(),
  ): Result<Unit> = runCatching {
    // Without consent, returns a successful Unit and records nothing.
    if (!StoreConsent.accepted(context)) return@runCatching
    val application = context.applicationContext
    // Captured now so the deferred write can drop the event if the device id changes before it
    // runs; a lookup failure yields "".
    val device = runCatching { AppSettings(application).deviceId() }
      .getOrDefault("")
    val manager = application.getSystemService(ConnectivityManager::class.java)!!
    val network = physical(application)
    val capabilities = network?.let(manager::getNetworkCapabilities)
    // Cellular is tested before wifi, so a network reporting both counts as cellular.
    val transport = when {
      capabilities == null -> "none"
      capabilities.hasTransport(
        NetworkCapabilities.TRANSPORT_CELLULAR,
      ) -> "cellular"
      capabilities.hasTransport(
        NetworkCapabilities.TRANSPORT_WIFI,
      ) -> "wifi"
      capabilities.hasTransport(
        NetworkCapabilities.TRANSPORT_ETHERNET,
      ) -> "ethernet"
      else -> "other"
    }
    // Only an ApiFailure supplies http_status; every other error reports 0.
    val failure = error as? ApiFailure
    val event = JSONObject()
      .put("id", UUID.randomUUID().toString())
      .put("session_id", session)
      .put("occurred_at", System.currentTimeMillis())
      .put("platform", "android")
      .put("app_version", BuildConfig.VERSION_NAME)
      .put("build", BuildConfig.VERSION_CODE)
      .put("sdk", Build.VERSION.SDK_INT)
      .put("manufacturer", text(Build.MANUFACTURER))
      .put("os_version", text(Build.VERSION.RELEASE))
      .put("os_build", text(Build.VERSION.INCREMENTAL))
      .put("security_patch", text(Build.VERSION.SECURITY_PATCH))
      .put("model", text(Build.MODEL))
      .put("network", transport)
      .put("foreground", foreground)
      .put("stage", stage)
      .put("outcome", outcome)
      .put("elapsed_ms", elapsed.coerceIn(0L, 86_400_000L))
      .put("attempt", attempt.coerceIn(0, 10))
      .put("region", region)
      .put("node_id", connection?.node?.id ?: "")
      .put("connection_id", connection?.connectionId ?: "")
      .put(
        "error_kind",
        if (outcome == "failed") {
          failureKind(error, probeResults)
        } else {
          errorKind(error)
        },
      )
      .put("http_status", failure?.status ?: 0)
      .put("google", probeResults.getOrElse(0) { "not_run" })
      .put("cloudflare", probeResults.getOrElse(1) { "not_run" })
    // The event is built on the caller's thread, but storing it waits on the persistence executor.
    persistence.execute {
      runCatching {
        synchronized(gate) {
          val settings = AppSettings(application)
          val current = settings.deviceId()
          // A blank or changed device id discards the event instead of filing it under another
          // device.
          if (current.isBlank() || current != device) return@synchronized
          settings.store.update { root ->
            if (!root.optBoolean("data_consent_v2")) return@update
            val array = root.optJSONArray("diagnostics_outbox")
            val pending = DiagnosticOutbox.pending(
              array,
              current,
              System.currentTimeMillis(),
            ).toMutableList()
            pending.add(JSONObject()
              .put("device", current)
              .put("event", event))
            root.put(
              "diagnostics_outbox",
              JSONArray(pending.takeLast(100)),
            )
          }
        }
      }
      // Runs even if the append was skipped or threw, because runCatching swallows the error.
      flush(application)
    }
  }

  fun flush(context: Context, delay: Long = 0L) {
    if (!StoreConsent.accepted(context)) return
    val application = context.applicationContext
    // A call made while a task is already queued returns here without scheduling another.
    if (!queued.compareAndSet(false, true)) return
    executor.schedule(
      {
        var reschedule = false
        try {
          val settings = AppSettings(application)
          if (!settings.store.read().optBoolean("data_consent_v2")) {
            return@schedule
          }
          val device = settings.deviceId()
          val token = settings.deviceToken()
          if (device.isBlank() || token.isBlank()) return@schedule
          var batch = emptyList<JSONObject>()
          settings.store.update { root ->
            if (!root.optBoolean("data_consent_v2") ||
              root.optString("device_id") != device
            ) {
              return@update
            }
            val array = root.optJSONArray("diagnostics_outbox")
            batch = DiagnosticOutbox.pending(
              array,
              device,
              System.currentTimeMillis(),
            )
            // Rewrites the outbox with the pending list before sending.
            root.put("diagnostics_outbox", JSONArray(batch))
          }
          if (batch.isEmpty()) return@schedule
          // Only the first 20 entries are sent; the rest wait for a later run.
          val payload = batch
            .take(20)
            .map { it.getJSONObject("event") }
          // Set before the network lookup and request, so a missing network or any exception from
          // here on leads to a retry in 60 seconds.
          reschedule = true
          val network = physical(application) ?: return@schedule
          val url = "${settings.remoteUrl()}/v1/diagnostics"
          val request = JSONObject().put("events", JSONArray(payload))
          val response = SafeHttp.request(
            url,
            "POST",
            token,
            request,
            open = { address ->
              network.openConnection(address, Proxy.NO_PROXY)
                as HttpURLConnection
            },
          )
          // Expects an "accepted" array of event ids; a malformed response throws and the retry
          // stays scheduled.
          val accepted = JSONObject(response).getJSONArray("accepted")
          val ids = buildSet {
            for (index in 0 until accepted.length()) {
              add(accepted.getString(index))
            }
          }
          settings.store.update { root ->
            if (!root.optBoolean("data_consent_v2") ||
              root.optString("device_id") != device
            ) {
              return@update
            }
            val array = root.optJSONArray("diagnostics_outbox")
            // The outbox is read again because record may have appended since the batch was taken;
            // only accepted ids are removed.
            val remaining = DiagnosticOutbox.pending(
              array,
              device,
              System.currentTimeMillis(),
            )
              .filterNot {
                ids.contains(it.getJSONObject("event").getString("id"))
              }
            root.put("diagnostics_outbox", JSONArray(remaining))
          }
          // Checks the whole batch, not only the 20 sent: with 25 pending and 20 accepted, 5
          // remain and another run follows.
          reschedule = batch.any {
            !ids.contains(it.getJSONObject("event").getString("id"))
          }
        } catch (e: Exception) {
        } finally {
          // Cleared before rescheduling so the nested flush call can pass its compareAndSet.
          queued.set(false)
          if (reschedule) flush(application, 60L)
        }
      },
      delay,
      TimeUnit.SECONDS,
    )
  }
}
