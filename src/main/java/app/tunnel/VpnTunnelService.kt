package app.tunnel

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import app.config.TunnelConfig
import java.net.InetAddress

/** The VPN service [DefaultBackend] opens its tun interface in; the app or the system (always-on VPN) starts it. */
class VpnTunnelService : VpnService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        DefaultBackend.onServiceStarted(this)
        // The system starts the service with the VpnService action when it runs it as always-on VPN.
        if (intent?.action == SERVICE_INTERFACE) DefaultBackend.alwaysOnCallback?.run()
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Opens the tun interface for [config]: its addresses, DNS servers, the peers' allowed IPs as
     * routes, and its MTU. Null when the app has no VPN consent.
     */
    fun establish(name: String, config: TunnelConfig): ParcelFileDescriptor? {
        val builder = Builder().setSession(name).setMtu(config.interfaceSection.mtu ?: 1280)
        config.interfaceSection.addresses.forEach { builder.addAddress(it.address, it.prefixLength) }
        config.interfaceSection.dnsServers.forEach { builder.addDnsServer(it) }
        config.peers.flatMap { it.allowedIps }.forEach { route ->
            // A route must have its host bits clear; AllowedIPs may have them set.
            val bytes = route.address.address
            for (i in bytes.indices) {
                val keep = (route.prefixLength - i * 8).coerceIn(0, 8)
                bytes[i] = (bytes[i].toInt() and (0xFF00 shr keep)).toByte()
            }
            builder.addRoute(InetAddress.getByAddress(bytes), route.prefixLength)
        }
        return builder.establish()
    }
}
