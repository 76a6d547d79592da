package app.tunnel.ui

import androidx.databinding.BaseObservable
import app.config.TunnelConfig
import app.tunnel.TunnelState
import org.amnezia.awg.model.TunnelManager

/**
 * A tunnel as the screens see it: name, up/down state, connection status and config. Changes are
 * announced to the data-binding observers under the property ids of the bindings.
 */
class ObservableTunnel(
    private val manager: TunnelManager,
    val name: String,
    config: TunnelConfig?,
    state: TunnelState,
) : BaseObservable() {
    var state: TunnelState = state
        private set
    var status: TunnelStatus = if (state == TunnelState.UP) TunnelStatus.CONNECTED else TunnelStatus.DISCONNECTED
        private set

    /** The config, or null until the manager has read it from the store. */
    var config: TunnelConfig? = config
        private set

    /** Brings the tunnel UP or DOWN, or TOGGLEs it, through the manager's backend; returns the new state. */
    suspend fun setState(state: TunnelState): TunnelState = manager.setTunnelState(this, state)

    /** Records the state the backend reached and tells the observers. */
    fun onStateChanged(state: TunnelState): TunnelState {
        if (this.state != state) {
            this.state = state
            notifyPropertyChanged(STATE)
        }
        return state
    }

    fun onStatusChanged(status: TunnelStatus) {
        if (this.status != status) {
            this.status = status
            notifyPropertyChanged(STATUS)
        }
    }

    fun onConfigChanged(config: TunnelConfig) {
        this.config = config
        notifyPropertyChanged(CONFIG)
    }

    private companion object {
        // Data-binding property ids (config, connectionStatus, state).
        const val CONFIG = 6
        const val STATUS = 7
        const val STATE = 52
    }
}
