package com.garlaza.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Stand-ins for the phone's network stack, which Robolectric lacks: sockets of a network go out
 * through the JVM, and traffic on the tunnel network enters the core's local proxy. This offline
 * machine's "internet" is one HTTPS server that answers the probe targets with 204, and the
 * control-server stand-in for the vendor's download hosts.
 */
internal object Device {
    const val TUNNEL_NET_ID = 100
    var tunnelProxyPort = 0
    private val internet: HttpsServer by lazy {
        HttpsServer.create(InetSocketAddress("localhost", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(StandIn.server.serverContext())
            createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
    }

    fun open(netId: Int, url: URL): URLConnection {
        // The vendor's download hosts resolve to the control-server stand-in.
        if (url.host in setOf("vendor.example", "updates.example")) return URL(StandIn.server.base + url.path).openConnection(Proxy.NO_PROXY)
        if (netId != TUNNEL_NET_ID) return url.openConnection(Proxy.NO_PROXY)
        val target = URL("https://localhost:${internet.address.port}${url.path}")
        return target.openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", tunnelProxyPort)))
    }

    /** Gives the physical networks internet access, as on a phone that is online. */
    fun online(context: Context) {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        manager.allNetworks.forEach { network ->
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            shadowOf(manager).setNetworkCapabilities(network, capabilities)
        }
    }
}

@Implements(Network::class)
class DeviceNetworkShadow : ShadowNetwork() {
    @Implementation
    protected fun openConnection(url: URL): URLConnection = Device.open(netId, url)

    @Implementation
    protected fun openConnection(url: URL, proxy: Proxy): URLConnection = Device.open(netId, url)
}

/** Establishing the VPN brings up the tunnel network with the builder's IPv4 address. */
@Implements(VpnService.Builder::class)
class DeviceVpnBuilderShadow {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private val assigned = mutableListOf<LinkAddress>()

    @Implementation
    protected fun addAddress(address: String, prefix: Int): VpnService.Builder = builder.also {
        assigned += LinkAddress(InetAddress.getByName(address), prefix)
    }

    @Implementation
    protected fun addRoute(address: String, prefix: Int): VpnService.Builder = builder

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val network = ShadowNetwork.newInstance(Device.TUNNEL_NET_ID)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).addNetwork(network, manager.activeNetworkInfo)
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
        shadowOf(manager).setLinkProperties(network, LinkProperties().apply { assigned.forEach { addLinkAddress(it) } })
        return ParcelFileDescriptor.createPipe()[0]
    }
}
