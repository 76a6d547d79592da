package app.tunnel

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import app.config.TunnelConfig
import app.net.CidrBlock
import app.server.AddressUtils
import java.net.InetAddress
import split.SplitTunnelConfig

/** The VPN service [DefaultBackend] opens its tun interface in; the app or the system (always-on VPN) starts it. */
class VpnTunnelService : VpnService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        DefaultBackend.onServiceStarted(this)
        // The system starts the service with the VpnService action when it runs it as always-on VPN.
        if (intent?.action == SERVICE_INTERFACE) DefaultBackend.alwaysOnCallback?.run()
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        DefaultBackend.onServiceStopped(this)
        super.onDestroy()
    }

    /**
     * Opens the tun interface for [config]: its addresses, DNS servers, the peers' allowed IPs as
     * routes less the split-tunnel exclusions ([SplitTunnelConfig]), and its MTU. Null when the app has no VPN consent.
     */
    fun establish(name: String, config: TunnelConfig): ParcelFileDescriptor? {
        val builder = Builder().setSession(name).setMtu(config.interfaceSection.mtu ?: 1280)
        config.interfaceSection.addresses.forEach { builder.addAddress(it.address, it.prefixLength) }
        config.interfaceSection.dnsServers.forEach { builder.addDnsServer(it) }
        val excluded = SplitTunnelConfig.excludedRoutes.orEmpty().mapNotNull { AddressUtils.parseCidr(it) }
        config.peers.flatMap { it.allowedIps }.forEach { route ->
            // A route must have its host bits clear; AllowedIPs may have them set.
            val bytes = route.address.address
            for (i in bytes.indices) {
                val keep = (route.prefixLength - i * 8).coerceIn(0, 8)
                bytes[i] = (bytes[i].toInt() and (0xFF00 shr keep)).toByte()
            }
            // Split tunnelling: the excluded prefixes are cut out of the routes.
            subtractRoutes(bytes, route.prefixLength, excluded).forEach { (address, length) ->
                builder.addRoute(InetAddress.getByAddress(address), length)
            }
        }
        // An app that is not installed cannot be disallowed; it is skipped.
        SplitTunnelConfig.excludedApps.orEmpty().forEach { runCatching { builder.addDisallowedApplication(it) } }
        return builder.establish()
    }
}

/**
 * The prefix address/length (host bits clear) less the excluded blocks of the same family: the
 * whole prefix, nothing when a block covers it, else its two halves, each cut the same way.
 */
internal fun subtractRoutes(address: ByteArray, length: Int, excluded: List<CidrBlock>): List<Pair<ByteArray, Int>> {
    val hits = excluded.filter { it.address.size == address.size && samePrefix(address, it.address, minOf(length, it.prefixLength)) }
    if (hits.isEmpty()) return listOf(address to length)
    if (hits.any { it.prefixLength <= length }) return emptyList()
    val upper = address.copyOf()
    upper[length / 8] = (upper[length / 8].toInt() or (0x80 shr (length % 8))).toByte()
    return subtractRoutes(address, length + 1, hits) + subtractRoutes(upper, length + 1, hits)
}

private fun samePrefix(a: ByteArray, b: ByteArray, bits: Int): Boolean = (0 until bits).all { i ->
    val mask = 0x80 shr (i % 8)
    (a[i / 8].toInt() and mask) == (b[i / 8].toInt() and mask)
}
