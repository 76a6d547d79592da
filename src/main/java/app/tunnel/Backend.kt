package app.tunnel

import app.config.TunnelConfig
import app.tunnel.ui.ObservableTunnel

/** Brings tunnels up and down: through the VPN service ([DefaultBackend]) or the kernel module ([KernelBackend]). */
interface Backend {
    /** The names of the tunnels that are up. */
    suspend fun runningTunnelNames(): Set<String>

    /**
     * Brings [tunnel] UP with [config] (again, if the config changed) or DOWN, and returns the state
     * it ends in. TOGGLE is resolved by the caller.
     */
    suspend fun setState(state: TunnelState, tunnel: ObservableTunnel, config: TunnelConfig?): TunnelState
}
