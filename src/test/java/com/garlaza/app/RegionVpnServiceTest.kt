/*
 * Runs RegionVpnService under Robolectric against the in-process ControlServer from StandIn. In
 * one case a signed-in, paid device connects to the SG region, and in the other an unpaid device
 * is refused. Each test signs in, starts the service with onStartCommand and then polls state
 * through waitFor. The state it polls is the shared VpnState, LiveTraffic and the server's
 * connection list, because the service does its work off the test thread.
 */
package com.garlaza.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class RegionVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * prepare must come first: it stores the server address and consent that signIn's requests
     * rely on.
     */
    private fun signIn(email: String) {
        StandIn.prepare(app)
        Device.online(app)
        StandIn.signIn(app, email)
    }

    /**
     * Every connect in these tests asks for region "SG", which the first test expects to see shown
     * as 新加坡.
     */
    private fun RegionVpnService.intent(action: String) = Intent(this, RegionVpnService::class.java)
        .setAction(action).putExtra(RegionVpnService.EXTRA_REGION, "SG")

    @Test
    fun connectsThroughCoreAndTunnelThenStopReleases() {
        signIn("vpn@example.com")
        StandIn.pay(app)
        // The user has allowed the Android VPN request.
        ShadowVpnService.setPrepareResult(null)
        val service = Robolectric.buildService(RegionVpnService::class.java).create().get()
        service.onStartCommand(service.intent(RegionVpnService.ACTION_CONNECT), 0, 1)
        waitFor {
            // The tunnel leads into the core's local proxy once the core has picked its port.
            Device.tunnelProxyPort = service.javaClass.getDeclaredField("probePort").apply { isAccessible = true }.getInt(service)
            VpnState.value.state in setOf("connected", "error")
        }
        assertEquals("新加坡", VpnState.value.regionName)
        assertEquals("connected", VpnState.value.state)
        // The server holds exactly one connection while connected, and the stop below must bring
        // that count back to zero.
        assertEquals(1, StandIn.server.connections.size)
        waitFor { LiveTraffic.reading.download > 0 }

        service.onStartCommand(Intent(service, RegionVpnService::class.java).setAction(RegionVpnService.ACTION_STOP), 0, 2)
        waitFor { VpnState.value.state == "idle" }
        // The release is sent on the service's own thread after idle is published.
        waitFor { StandIn.server.connections.isEmpty() }
    }

    @Test
    fun unpaidAccountEndsWithPaymentError() {
        signIn("unpaid@example.com")
        val service = Robolectric.buildService(RegionVpnService::class.java).create().get()
        service.onStartCommand(service.intent(RegionVpnService.ACTION_CONNECT), 0, 1)
        waitFor { VpnState.value.state == "error" }
        assertTrue(VpnState.value.message.contains("付款"))
        // The payment refusal happens before anything is registered on the server.
        assertTrue(StandIn.server.connections.isEmpty())
    }
}
