/*
 * Lists the servers below an automatic row, marks the current choice and writes the new choice to
 * the app's DataStore settings before finishing. The list first holds only the automatic row; a
 * coroutine then reads the settings and the server list and refreshes the adapter. Row positions
 * are offset by one against servers, the same way in the click listener, getItem and getView.
 */
package org.amnezia.awg.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.lifecycleScope
import app.analytics.Analytics
import app.core.SettingsKeys
import app.rednomadvpn.client.R
import app.server.Server
import app.server.ServerRepository
import app.settings.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The server selector: row 0 is the automatic choice, then the provider's servers. The choice is
 * stored as the auto-mode setting and, for a server, as the last used tunnel (tunnels are named by
 * server id); the main screen reads both when it comes back.
 */
class ServerSelectActivity : LocalizedActivity() {
    /**
     * The adapter reads this list. It is replaced once after loading, so any row index above 0
     * maps to servers[index - 1].
     */
    private var servers = listOf<Server>()
    /**
     * This is the id whose row shows the check mark. Null marks the automatic row, because that
     * row's null server id equals it.
     */
    private var chosen: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_server_picker)
        findViewById<TextView>(R.id.dialog_picker_title).setText(R.string.server_select_title)
        val list = findViewById<ListView>(R.id.dialog_picker_list)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> choose(if (position == 0) null else servers[position - 1].id) }
        lifecycleScope.launch {
            val settings = AppSettings.dataStore().data.first()
            // A missing auto-mode key counts as automatic. Only an explicit false makes the stored
            // last tunnel the chosen one.
            chosen = if (settings[SettingsKeys.autoModeKey] == false) settings[SettingsKeys.lastUsedTunnelKey] else null
            servers = withContext(Dispatchers.IO) { ServerRepository.servers }
            adapter.notifyDataSetChanged()
        }
    }

    /** Stores the choice (null: automatic) and goes back. */
    private fun choose(region: String?) {
        Analytics.report("server_selected", mapOf("region" to (region ?: "auto")))
        lifecycleScope.launch {
            AppSettings.dataStore().edit {
                // Choosing automatic leaves the last used tunnel as it was, so the previous server
                // stays stored.
                it[SettingsKeys.autoModeKey] = region == null
                if (region != null) it[SettingsKeys.lastUsedTunnelKey] = region
            }
            // finish runs only after the edit has completed, so the main screen finds the new
            // values when it returns.
            finish()
        }
    }

    private val adapter = object : BaseAdapter() {
        override fun getCount() = servers.size + 1
        override fun getItem(position: Int): Any = if (position == 0) "" else servers[position - 1]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val row = convertView ?: layoutInflater.inflate(R.layout.server_dialog_item, parent, false)
            val server = if (position == 0) null else servers[position - 1]
            row.findViewById<TextView>(R.id.item_flag).text = server?.let { ServerRepository.countryFlag(it.id) } ?: "🌐"
            row.findViewById<TextView>(R.id.item_name).text = server?.name ?: getString(R.string.auto_server)
            row.findViewById<View>(R.id.item_check).visibility = if (server?.id == chosen) View.VISIBLE else View.INVISIBLE
            return row
        }
    }
}
