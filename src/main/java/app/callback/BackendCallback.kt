package app.callback

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.amnezia.awg.Application

/** What DefaultBackend runs when the system starts its VPN service as always-on VPN; kind 19 restores the tunnels. */
class BackendCallback(private val kind: Int) : Runnable {
    override fun run() {
        if (kind != RESTORE_TUNNELS) return
        val manager = Application.instanceRef?.get()?.tunnelManager ?: return
        manager.viewModelScope.launch { manager.restoreTunnels() }
    }

    companion object {
        const val RESTORE_TUNNELS = 19
    }
}
