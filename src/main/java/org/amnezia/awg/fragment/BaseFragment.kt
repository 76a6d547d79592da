package org.amnezia.awg.fragment

import android.content.Context
import android.util.Log
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.tunnel.TunnelState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.tunnel.servers.BooleanCallback
import org.amnezia.awg.activity.BaseActivity
import org.amnezia.awg.databinding.TunnelDetailFragmentBinding
import org.amnezia.awg.databinding.TunnelListItemBinding
import org.amnezia.awg.vless.VlessService
import connection.ConnectionManager
import connection.ProtocolMode
import connection.ProtocolType
import app.server.ServerRepository
import app.tunnel.ui.ObservableTunnel
import tunnels.applyTunnelToggle

/**
 * Between onAttach and onDetach the fragment sits in the hosting BaseActivity's fragmentListeners.
 * This only happens when the host is a BaseActivity.
 */
abstract class BaseFragment : Fragment() {
    /**
     * Registered in a field initializer, because registration has to happen while the fragment is
     * being created. Any result retries the toggle, and does nothing if the tunnel, flag or view
     * is null.
     */
    val activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val tunnel = pendingTunnel
        val up = pendingUp
        val view = view
        if (tunnel != null && up != null && view != null) {
            toggleTunnel(tunnel, up, view)
        }
    }
    /**
     * The direction waiting for VPN consent, passed as up on retry. Set it and pendingTunnel before
     * launching activityResultLauncher.
     */
    var pendingUp: Boolean? = null
    var pendingTunnel: ObservableTunnel? = null
    var tunnelManager: BooleanCallback? = null

    abstract fun onTunnelChanged(tunnel: ObservableTunnel?)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val hostActivity = activity
        if (hostActivity is BaseActivity) {
            hostActivity.fragmentListeners.add(this)
        }
    }

    override fun onDetach() {
        val hostActivity = activity
        if (hostActivity is BaseActivity) {
            hostActivity.fragmentListeners.remove(this)
        }
        super.onDetach()
    }

    /**
     * Returns null when the host is not a BaseActivity.
     */
    fun getActiveTunnel(): ObservableTunnel? {
        val hostActivity = activity
        return if (hostActivity is BaseActivity) {
            hostActivity.activeTunnel
        } else {
            null
        }
    }

    /** Toggles the tunnel associated with the current view.
     * @param view The view associated with the tunnel.
     */
    fun toggleTunnelFromView(view: View, up: Boolean) {
        val binding = DataBindingUtil.findBinding<ViewDataBinding>(view)
        // Only list item and detail bindings are handled. Any other view, or a null tunnel, is
        // ignored.
        val tunnel = when (binding) {
            is TunnelListItemBinding -> binding.item
            is TunnelDetailFragmentBinding -> binding.tunnel
            else -> return
        } ?: return
        val activity = activity ?: return
        // Runs in the activity's lifecycleScope, so the toggle outlives this fragment but is
        // cancelled with the activity.
        activity.lifecycleScope.launch {
            applyTunnelToggle(activity, this@BaseFragment, tunnel, up, view)
        }
    }

    fun toggleTunnel(tunnel: ObservableTunnel, up: Boolean, view: View) {
        val activity = activity ?: return
        activity.lifecycleScope.launch {
            applyTunnelToggle(activity, this@BaseFragment, tunnel, up, view)
        }
    }
}

/**
 * Brings the region of [tunnel] up over VLESS after WireGuard did not connect: stops the
 * WireGuard tunnel, starts VLESS with the region's parameters and waits up to five seconds
 * for the VLESS service to run. Does nothing if VLESS is already in use or the protocol
 * mode is not automatic.
 */
suspend fun startVlessFallback(
    fragment: BaseFragment,
    tunnel: ObservableTunnel,
) {
    val activity = fragment.activity ?: return
    if (ConnectionManager.activeProtocol == ProtocolType.VLESS) return
    if (ConnectionManager.getMode(activity) != ProtocolMode.AUTO) {
        Log.i("AmneziaWG/BaseFragment", "Not falling back to VLESS: the protocol is pinned")
        return
    }
    Log.i("AmneziaWG/BaseFragment", "WireGuard never connected; falling back to VLESS")

    try {
        // A failure to stop WireGuard is only logged, and the fallback continues.
        tunnel.setState(TunnelState.DOWN)
    } catch (e: Throwable) {
        Log.w("AmneziaWG/BaseFragment", "Could not stop WireGuard before fallback", e)
    }
    // A fixed pause; it does not wait for DOWN to be confirmed.
    delay(500)

    // The region is found by matching a server id to the tunnel name.
    val server = ServerRepository.servers.firstOrNull { it.id == tunnel.name }
    if (server == null || server.vless == null) {
        // No VLESS parameters published for this region, nothing to fall back to.
        Log.w("AmneziaWG/BaseFragment", "Region ${tunnel.name} publishes no VLESS parameters; no fallback")
        return
    }
    // Any exception from ConnectionManager.startVless is treated as not started.
    val started = runCatching { ConnectionManager.startVless(activity.applicationContext, server) }.getOrDefault(false)
    if (!started) {
        Log.w("AmneziaWG/BaseFragment", "VLESS fallback could not start (no VPN consent?)")
        return
    }
    Log.i("AmneziaWG/BaseFragment", "VLESS fallback started")
    // Poll every 250 ms, for at most 5 s, until the VLESS service runs.
    var waited = 0L
    // At most 20 polls. A timeout is only logged, and VLESS is left as it is.
    while (!VlessService.running && waited < 5000) {
        delay(250)
        waited += 250
    }
    if (!VlessService.running) {
        Log.w("AmneziaWG/BaseFragment", "VLESS fallback did not reach running state")
    }
}
