/*
 * Dispatches the tunnel screen's buttons by the action code fixed at construction. The picker path
 * builds a ServerListAdapter and a ServerItemClickListener over the same server list, preselects a
 * row, and starts one background FetchConfigAction per server. The connect path checks the
 * fragment's flags in a fixed order: an active VLESS session is stopped first, then a pending
 * attempt is cancelled. Only when neither applies is the up tunnel turned off or a fresh
 * connection started.
 */
package app.tunnel.servers

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.connection.ConnectionManager
import app.connection.ProtocolType
import app.rednomadvpn.client.R
import app.server.ServerRepository
import app.tunnel.TunnelState
import app.tunnel.ui.FetchConfigAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.amnezia.awg.activity.ProtocolSettingsActivity
import org.amnezia.awg.fragment.TunnelListFragment
import org.amnezia.awg.vless.VlessService

/** Tunnel screen button clicks. `action`: 0 = server picker dialog, 1 = connect toggle, otherwise protocol settings. */
class TunnelButtonClickListener(val fragment: TunnelListFragment, val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> fragment.apply {
                // Fall back to the repository's list when the fragment has no servers yet.
                val serverList = serverInfos.takeIf { it.isNotEmpty() } ?: ServerRepository.servers
                // With no servers from either source, no dialog is shown.
                if (serverList.isEmpty()) return
                val adapter = ServerListAdapter(fragment, serverList)
                // Row 0 is the automatic choice; a pinned region not in the list selects the first server.
                val preselectIndex = if (autoMode) 0
                    else 1 + serverList.indexOfFirst { it.id == defaultRegion }.coerceAtLeast(0)
                val dialogView = layoutInflater
                    .inflate(R.layout.dialog_server_picker, null)
                dialogView.findViewById<TextView>(R.id.dialog_picker_title)
                    .text = getString(R.string.server_select_title)
                val dialog = Dialog(requireContext(), R.style.ServerPickerDialog).apply {
                    setContentView(dialogView)
                }
                dialogView.findViewById<ListView>(R.id.dialog_picker_list).apply {
                    // The left side is the ListView property, while the local val shadows it on
                    // the right, so the adapter built above is the one installed.
                    this.adapter = adapter
                    onItemClickListener = ServerItemClickListener(fragment, serverList, dialog)
                }
                adapter.selectedIndex = preselectIndex
                dialog.show()
                // Measure every server in the background; results land in the adapter.
                for (server in serverList)
                    // One coroutine per server runs on the IO dispatcher in the fragment's
                    // lifecycleScope, so measurements still pending are cancelled when that
                    // lifecycle ends.
                    lifecycleScope.launch(Dispatchers.IO) {
                        FetchConfigAction(server, fragment, adapter).run()
                    }
            }
            1 -> fragment.apply {
                // Throws if the click arrives without a view, since toggleTunnel and
                // ConnectCallback below need it.
                val view = v!!
                val down = TunnelState.DOWN
                if (serverInfos.isEmpty()) return
                // noDataDetected keeps a stalled VLESS session out of this branch, so it falls
                // through to the later checks.
                if (ConnectionManager.protocol == ProtocolType.VLESS && !noDataDetected) {
                    // VLESS is active: a tap disconnects it.
                    TunnelListFragment.logEvent("user_tap")
                    val ctx = requireContext()
                    if (VlessService.running) ctx.startService(
                        Intent(ctx, VlessService::class.java).setAction("org.amnezia.awg.vless.STOP")
                    )
                    ConnectionManager.disconnect()
                    Toast.makeText(requireContext(), "Отключено", Toast.LENGTH_SHORT).show()
                    updateUi()
                } else if (connectPending) {
                    // A tap while connecting cancels the pending attempt.
                    TunnelListFragment.logEvent("cancel")
                    job?.cancel()
                    job = null
                    tunnelManager = null
                    cancelTimeout()
                    // Every tunnel not DOWN is switched off. updateUi is called directly only when
                    // there is none, because then no toggle follows.
                    val activeTunnels = servers.filter { it.state != down }
                    if (activeTunnels.isEmpty()) {
                        updateUi()
                    } else {
                        for (it in activeTunnels) {
                            toggleTunnel(it, false, view)
                        }
                    }
                } else {
                    // The tunnel that should be up: in auto mode whatever is running, otherwise the pinned region.
                    val runningTunnel = findUpServer()
                    // In auto mode any running tunnel counts as desired; otherwise defaultRegion
                    // is used, or the running tunnel's name when defaultRegion is null. With
                    // region A pinned and B up, the names differ and the tap reconnects instead of
                    // disconnecting.
                    val desiredRegion = if (autoMode) runningTunnel?.name
                        else defaultRegion ?: runningTunnel?.name
                    // A tap disconnects only a tunnel that is fully UP, on the desired region and
                    // carrying data; every other case takes the reconnect path.
                    if (runningTunnel != null && runningTunnel.state == TunnelState.UP &&
                        runningTunnel.name == desiredRegion && !noDataDetected) {
                        TunnelListFragment.logEvent("user_tap")
                        cancelTimeout()
                        toggleTunnel(runningTunnel, false, view)
                    } else {
                        if (noDataDetected) {
                            // Connection without traffic: tear everything down before reconnecting.
                            TunnelListFragment.logEvent("failed")
                            // Each teardown step is wrapped in runCatching, so one failure skips
                            // neither the remaining tunnels nor the reconnect.
                            runCatching {
                                val ctx = requireContext()
                                if (VlessService.running) ctx.startService(
                                    Intent(ctx, VlessService::class.java).setAction("org.amnezia.awg.vless.STOP")
                                )
                            }
                            for (it in servers.filter { it.state != down }) {
                                runCatching { toggleTunnel(it, false, view) }
                            }
                            ConnectionManager.disconnect()
                        }
                        // Failover bookkeeping is reset before startConnection(true), so a user
                        // tap starts with no region marked as tried.
                        triedRegions.clear()
                        selectedRegion = null
                        regionFailoverTried = false
                        startConnection(true)
                        val callback = ConnectCallback(this, view)
                        // Read once into a local so the null check still holds for the launch. The
                        // coroutine runs in the activity's scope and hands prepareConnection's
                        // result to ConnectCallback, while a detached fragment reports false at
                        // once.
                        val hostActivity = activity
                        if (hostActivity != null && isAdded) {
                            hostActivity.lifecycleScope.launch {
                                callback(prepareConnection(hostActivity))
                            }
                        } else {
                            callback(false)
                        }
                    }
                }
            }
            else -> fragment.startActivity(Intent(fragment.requireContext(), ProtocolSettingsActivity::class.java))
        }
    }
}
