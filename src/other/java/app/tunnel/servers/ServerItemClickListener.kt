/*
 * Handles a tap in the server picker dialog by recording the choice on the fragment: autoMode,
 * plus defaultRegion when a region is pinned. It then launches a ToggleTask in the fragment's
 * lifecycleScope, turns off the tunnel that findUpServer reports, refreshes the UI and dismisses
 * the dialog. Positions follow ServerListAdapter, where row 0 is the automatic choice and row n is
 * servers[n - 1], so the list passed here must be the same list the adapter shows. Only the
 * pinned-region branch also stops an active VLESS session before tearing down the tunnel.
 */
package app.tunnel.servers

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.AdapterView
import androidx.lifecycle.lifecycleScope
import app.analytics.Analytics
import app.connection.ConnectionManager
import app.connection.ProtocolType
import app.server.ServerInfo
import app.tunnel.ui.ToggleTask
import kotlinx.coroutines.launch
import org.amnezia.awg.fragment.TunnelListFragment
import org.amnezia.awg.vless.VlessService

/** Server picker row click: row 0 switches to automatic selection, other rows pin a region. */
class ServerItemClickListener(val fragment: TunnelListFragment, val servers: List<ServerInfo>, val dialog: Dialog) : AdapterView.OnItemClickListener {
    override fun onItemClick(p: AdapterView<*>?, v: View?, position: Int, id: Long) =
        fragment.run {
            if (position == 0) {
                TunnelListFragment.logEvent("switch_region")
                Analytics.logEvent("server_selected", mapOf("region" to "auto"))
                autoMode = true
                lifecycleScope.launch {
                    ToggleTask().run()
                }
                // Drop the current tunnel so the connection is re-established in auto mode.
                val curTun = findUpServer()
                // With no tunnel up there is nothing to switch off, and the UI is simply
                // refreshed.
                if (curTun != null) {
                    cancelTimeout()
                    toggleTunnel(curTun, false, requireView())
                }
                updateUi()
            } else {
                // The qualifier is needed because inside fragment.run an unqualified servers
                // resolves to the fragment's own servers, not the picker's list. Tapping position
                // 3 reads servers[2].
                val region = this@ServerItemClickListener.servers[position - 1].id
                TunnelListFragment.logEvent("switch_region")
                Analytics.logEvent("server_selected", mapOf("region" to region))
                autoMode = false
                defaultRegion = region
                lifecycleScope.launch {
                    ToggleTask().run()
                }
                // A running VLESS session belongs to the previous region: stop it.
                if (ConnectionManager.protocol == ProtocolType.VLESS) {
                    cancelTimeout()
                    val ctx = requireContext()
                    if (VlessService.running) ctx.startService(
                        Intent(ctx, VlessService::class.java).setAction("org.amnezia.awg.vless.STOP")
                    )
                    // Runs whenever the protocol is VLESS, even if the service was not running, so
                    // ConnectionManager is reset either way.
                    ConnectionManager.disconnect()
                }
                val curTun = findUpServer()
                if (curTun != null) {
                    cancelTimeout()
                    toggleTunnel(curTun, false, requireView())
                }
                updateUi()
            }
            // Both branches reach this line, so the dialog closes whichever row was tapped.
            dialog.dismiss()
        }
}
