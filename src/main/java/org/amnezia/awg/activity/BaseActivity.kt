package org.amnezia.awg.activity

import app.tunnel.ui.ObservableTunnel
import app.ui.FragmentNotifier
import app.ui.NotifierRegistry

/**
 * Base of the screens that show tunnels: keeps the selected tunnel and tells the attached
 * fragments (which add and remove themselves in [fragmentListeners]) when it changes.
 */
abstract class BaseActivity : LocalizedActivity() {
    val fragmentListeners = NotifierRegistry(FragmentNotifier())

    /** The selected tunnel; setting it tells the subclass and the fragments. */
    var activeTunnel: ObservableTunnel? = null
        set(value) {
            if (field === value) return
            field = value
            onSelectedTunnelChanged(value)
            fragmentListeners.notifyCallbacks(this, 0, value)
        }

    /** Shows the change of selection; false when it cannot be shown now. */
    open fun onSelectedTunnelChanged(tunnel: ObservableTunnel?): Boolean = true
}
