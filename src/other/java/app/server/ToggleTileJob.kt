/*
 * Toggles the tunnel from the quick-settings tile and redraws the tile. If toggling throws, it
 * falls back to opening TunnelToggleActivity or to the overlay-permission screen.
 */
package app.server

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import app.tunnel.ui.ObservableTunnel
import org.amnezia.awg.QuickTileService
import org.amnezia.awg.activity.TunnelToggleActivity
import u6.TunnelState

class ToggleTileJob(private val controller: ObservableTunnel, private val service: QuickTileService) {
    suspend fun run() {
        try {
            // Any Throwable here or from updateTile jumps to the catch block, and the tile is not
            // redrawn.
            this.controller.updateState(TunnelState.TOGGLE)
            val onFlag = QuickTileService.enabled
            this.service.updateTile()
        } catch (e: Throwable) {
            // Below SDK 34, or once overlay permission is granted, the toggle activity is started
            // directly.
            if (Build.VERSION.SDK_INT < 34 || Settings.canDrawOverlays(this.service)) {
                val intent = Intent(this.service, TunnelToggleActivity::class.java)
                intent.addFlags(268435456)
                this.service.startActivity(intent)
            } else {
                // Without the overlay permission, send the user to the settings screen to grant it
                val overlayIntent = Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + this.service.getPackageName()))
                overlayIntent.addFlags(268435456)

                // The settings intent is wrapped in a PendingIntent because
                // startActivityAndCollapse is called with one here; the call also collapses the
                // quick-settings panel.
                val overlayPendingIntent = PendingIntent.getActivity(this.service, 0, overlayIntent, 67108864)
                this.service.startActivityAndCollapse(overlayPendingIntent)
            }
        }
    }
}
