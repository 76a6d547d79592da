/*
 * Loads the fragment's tunnel list in two stages. Tunnels are awaited and shown first, with the
 * empty-server flag cleared so the first update does not show an empty list. Servers then load on
 * the IO dispatcher, and the views refresh again with the real empty state.
 */
package app.tunnel.servers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application
import org.amnezia.awg.fragment.TunnelListFragment
import app.core.SettingsKeys

internal suspend fun TunnelListFragment.loadTunnelList() {
        this.reloadExcludedApps = SettingsKeys.reloadExcludedApps.first()
        this.tunnels = Application.getTunnelManager().tunnels.await()
        this.tunnels!!.addOnListChangedCallback(this.listChangeCallback)
        TunnelListFragment.onTunnelsLoaded(this)
        this.isServerListEmpty = false
        this.updateViews()
        this.servers = withContext(Dispatchers.IO) {
            loadServers()
        }
        this.isServerListEmpty = this.servers.isEmpty()
        this.updateViews()
}
