package app.tunnel

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import app.callback.BackendCallback
import app.config.TunnelConfig
import app.engine.TunnelEngine
import app.server.SplitListLoader
import app.tunnel.ui.ObservableTunnel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.amnezia.awg.Application

/**
 * The backend without root: one tunnel at a time, its tun interface opened by [VpnTunnelService]
 * and handed to the tunnel engine. Bringing a tunnel up takes down the one that was up.
 */
class DefaultBackend(private val context: Context) : Backend {
    private class Running(val handle: Int, val tun: ParcelFileDescriptor, val configText: String)

    private val running = mutableMapOf<String, Running>()
    private val lock = Mutex()

    override suspend fun runningTunnelNames(): Set<String> = lock.withLock { running.keys.toSet() }

    override suspend fun setState(state: TunnelState, tunnel: ObservableTunnel, config: TunnelConfig?): TunnelState =
        lock.withLock {
            if (state == TunnelState.DOWN) {
                running.remove(tunnel.name)?.let(::turnOff)
                if (running.isEmpty()) {
                    service?.stopSelf()
                    service = null
                    serviceStarted = CompletableDeferred()
                }
                return TunnelState.DOWN
            }
            val text = checkNotNull(config) { "No config for ${tunnel.name}" }.toWgQuickString()
            if (running[tunnel.name]?.configText == text) return TunnelState.UP
            check(VpnService.prepare(context) == null) { "The app has no VPN consent" }
            val vpn = service ?: run {
                context.startService(Intent(context, VpnTunnelService::class.java))
                serviceStarted.await()
            }
            running.values.forEach(::turnOff)
            running.clear()
            // The split mode and lists as they are now reach this tunnel's routes.
            (context.applicationContext as? Application)?.let { SplitListLoader.apply(it) }
            val tun = checkNotNull(vpn.establish(tunnel.name, config)) { "The VPN interface could not be opened" }
            val handle = TunnelEngine.turnOn(tunnel.name, tun.fd, text)
            if (handle < 0) {
                tun.close()
                error("The tunnel engine could not start ${tunnel.name} ($handle)")
            }
            running[tunnel.name] = Running(handle, tun, text)
            TunnelState.UP
        }

    private fun turnOff(tunnel: Running) {
        TunnelEngine.turnOff(tunnel.handle)
        tunnel.tun.close()
    }

    companion object {
        /** Run when the system starts the VPN service as always-on VPN. */
        var alwaysOnCallback: BackendCallback? = null

        /** The started VPN service, null while it is not started (or stopped). */
        @Volatile
        private var service: VpnTunnelService? = null

        @Volatile
        private var serviceStarted = CompletableDeferred<VpnTunnelService>()

        internal fun onServiceStarted(vpn: VpnTunnelService) {
            service = vpn
            serviceStarted.complete(vpn)
        }

        /** The service is gone (stopped, or ended by the system): the next tunnel starts it again. */
        internal fun onServiceStopped(vpn: VpnTunnelService) {
            if (service !== vpn) return
            service = null
            serviceStarted = CompletableDeferred()
        }
    }
}
