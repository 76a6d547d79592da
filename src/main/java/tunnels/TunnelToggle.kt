package tunnels

import android.net.VpnService
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.tunnel.TunnelState
import app.tunnel.ui.ObservableTunnel
import org.amnezia.awg.fragment.BaseFragment

/**
 * Brings tunnel up or down. Bringing it up needs the VPN consent: without it the consent screen is
 * opened through the fragment's activityResultLauncher, whose result retries this toggle once; a
 * retry that still has no consent gives up.
 */
suspend fun applyTunnelToggle(
    activity: FragmentActivity,
    fragment: BaseFragment,
    tunnel: ObservableTunnel,
    up: Boolean,
    view: View,
) {
    if (up) {
        val consent = VpnService.prepare(activity)
        if (consent != null) {
            val retry = fragment.pendingTunnel === tunnel && fragment.pendingUp == up
            fragment.pendingTunnel = if (retry) null else tunnel
            fragment.pendingUp = if (retry) null else up
            if (retry) {
                Log.w(TAG, "No VPN consent for ${tunnel.name}")
            } else {
                fragment.activityResultLauncher.launch(consent)
            }
            return
        }
    }
    fragment.pendingTunnel = null
    fragment.pendingUp = null
    try {
        tunnel.setState(if (up) TunnelState.UP else TunnelState.DOWN)
    } catch (e: Exception) {
        Log.e(TAG, "Could not bring ${tunnel.name} ${if (up) "up" else "down"}", e)
        Toast.makeText(view.context, e.message ?: e.javaClass.simpleName, Toast.LENGTH_LONG).show()
    }
}

private const val TAG = "AmneziaWG/TunnelToggle"
