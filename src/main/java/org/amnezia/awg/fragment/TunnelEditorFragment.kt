package org.amnezia.awg.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.config.TunnelConfig
import app.rednomadvpn.client.R
import app.tunnel.ui.ObservableTunnel
import kotlinx.coroutines.launch
import org.amnezia.awg.model.TunnelManager

/**
 * Edits the selected tunnel's config as wg-quick text. The menu's save item parses it and stores
 * it through TunnelManager, then goes back; a config that does not parse stays with its error.
 */
class TunnelEditorFragment : BaseFragment() {
    private var tunnel: ObservableTunnel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.tunnel_editor_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        onTunnelChanged(getActiveTunnel())
    }

    override fun onTunnelChanged(tunnel: ObservableTunnel?) {
        this.tunnel = tunnel
        val view = view ?: return
        view.findViewById<TextView>(R.id.editor_name).text = tunnel?.name
        view.findViewById<EditText>(R.id.editor_config).setText(tunnel?.config?.toWgQuickString())
    }

    @Deprecated("The activity leaves the save item to its fragments")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.menu_action_save) return false
        val tunnel = tunnel ?: return false
        val field = requireView().findViewById<EditText>(R.id.editor_config)
        val config = runCatching { TunnelConfig.parse(field.text.toString().byteInputStream()) }
            .onFailure { field.error = it.message ?: it.javaClass.simpleName }
            .getOrNull() ?: return true
        lifecycleScope.launch {
            try {
                TunnelManager.setConfig(tunnel, config)
                parentFragmentManager.popBackStack()
            } catch (e: Exception) {
                field.error = e.message ?: e.javaClass.simpleName
            }
        }
        return true
    }
}
