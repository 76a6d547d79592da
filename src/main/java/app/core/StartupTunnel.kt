package app.core

import android.app.Activity
import android.util.Log
import app.tunnel.TunnelState
import org.amnezia.awg.model.TunnelManager

/** Start-up step of the main screen: waits for the stored tunnels and logs which one came back up. */
object StartupTunnel {
    suspend fun init(activity: Activity) {
        val tunnels = TunnelManager.getTunnels()
        val up = tunnels.firstOrNull { it.state == TunnelState.UP }?.name
        Log.i("AmneziaWG/StartupTunnel", "${activity.localClassName}: ${tunnels.size} tunnel(s), up: ${up ?: "none"}")
    }
}
