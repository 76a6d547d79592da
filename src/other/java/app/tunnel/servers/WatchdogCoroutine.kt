package app.tunnel.servers

import android.util.Log
import org.amnezia.awg.Application
import org.amnezia.awg.fragment.BaseFragment
import app.tunnel.ui.ObservableTunnel
import app.tunnel.ui.TunnelStatus
import u6.TunnelState
import j7.ProtocolMode
import j7.ConnectionManager
import app.server.ServerRepository
import app.tunnel.isUdpPathDead
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private const val TAG = "AmneziaWG/BaseFragment"
private const val CONNECT_WATCHDOG_DELAY_MS = 4000L
private const val REPROVISION_RETRY_DELAY_MS = 8000L

// Backstop for a tunnel that was brought up but has not connected: switches
// to VLESS at once when the UDP path is dead, otherwise re-provisions once and
// switches if the tunnel still does not connect. With a pinned protocol it
// only logs.
internal suspend fun runWatchdog(tunnel: ObservableTunnel, fragment: BaseFragment) {
    // Gives the tunnel 4 s to connect; one taken down or already connected by then needs nothing.
    delay(CONNECT_WATCHDOG_DELAY_MS)
    if (tunnel.state != TunnelState.UP || tunnel.status == TunnelStatus.CONNECTED) return
    // A detached fragment has no context, so it counts as pinned and never switches protocol.
    val autoMode = fragment.context != null &&
        ConnectionManager.getProtocolMode(fragment.requireContext()) ==
        ProtocolMode.AUTO

    val server = ServerRepository.servers.find { it.id == tunnel.name }
    val udpPathDead = withContext(Dispatchers.IO) { isUdpPathDead(server) }
    // The early switch needs a known server with a config; otherwise the re-provision path below
    // runs.
    if (udpPathDead && server?.config != null) {
        if (!autoMode) {
            // A pinned protocol is not switched to the other one.
            Log.i(TAG, "Watchdog: UDP path to ${tunnel.name} is dead, but the protocol is pinned; not " +
            	"switching to VLESS")
            return
        }
        Log.i(TAG, "Watchdog: UDP path to ${tunnel.name} is dead; skipping re-provision and switching " +
            "to VLESS")
        fragment.switchToVless(tunnel)
        return
    }
    Log.i(TAG, "Connect watchdog: ${tunnel.name} not connected after " +
        "${CONNECT_WATCHDOG_DELAY_MS}ms; re-provisioning")
    // A failed re-provision is only logged; the check after the next delay still decides.
    runCatching { Application.get().reprovision(tunnel) }
        .onFailure { Log.w(TAG, "Watchdog re-provision failed", it) }
    // Waits 8 s more, 12 s after bring-up in all, before the final check.
    delay(REPROVISION_RETRY_DELAY_MS)
    if (tunnel.state != TunnelState.UP || tunnel.status == TunnelStatus.CONNECTED) {
        return
    }
    if (!autoMode) {
        Log.i(TAG, "Watchdog: ${tunnel.name} did not connect; the protocol is pinned, leaving it " +
            "to the data-path check")
        return
    }
    fragment.switchToVless(tunnel)
}
