/*
 * Supplies the picker ListView with one more row than there are servers. Row 0 renders the
 * automatic choice, and row n renders servers[n - 1] with its flag, region name, last ping and a
 * coloured state dot. Display state comes from two fields set from outside: pingCache for
 * measurements and selectedIndex for the highlight. getView only reads them, so a change shows
 * once the rows are bound again.
 */
package app.tunnel.servers

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.rednomadvpn.client.R
import app.server.ConnectionSnapshot
import app.server.ServerHealth
import app.server.ServerInfo
import app.server.ServerRepository
import org.amnezia.awg.fragment.TunnelListFragment

/** Server picker adapter: row 0 is the automatic choice, then one row per server. */
class ServerListAdapter(val fragment: TunnelListFragment, val servers: List<ServerInfo>) : BaseAdapter() {
    /** Server id → latest measurement; rows without an entry show "…". */
    val pingCache = LinkedHashMap<String, ConnectionSnapshot>()
    /**
     * Built from the fragment's context when the adapter is constructed, so the adapter can only
     * be created while requireContext succeeds.
     */
    val ifInflater: LayoutInflater = LayoutInflater.from(fragment.requireContext())
    /** Highlighted row; set by the dialog before it is shown. */
    var selectedIndex: Int = -1
    override fun getCount(): Int {
        return servers.size + 1
    }

    override fun getItem(v: Int): Any {
        // Row 0 has no ServerInfo, and later positions are shifted by one: with three servers,
        // positions 1 to 3 return servers[0] to servers[2].
        return if (v == 0) "" else servers[v - 1]
    }

    override fun getItemId(v: Int): Long {
        return v.toLong()
    }

    override fun getView(pos: Int, convertView: View?, par: ViewGroup?): View {
        // A recycled row keeps the previous row's background, check mark, texts and dot, which is
        // why every one of them is set again below on each call.
        val v: View = convertView ?: ifInflater
            .inflate(R.layout.server_dialog_item, par, false)
        val flag = v.findViewById<TextView>(R.id.item_flag)
        val label = v.findViewById<TextView>(R.id.item_name)
        val pingView = v.findViewById<TextView>(R.id.item_ping)
        val dot = v.findViewById<View>(R.id.item_state)
        val check = v.findViewById<ImageView>(R.id.item_check)
        val rowRoot = v.findViewById<LinearLayout>(R.id.item_root)
        val isPicked = pos == selectedIndex
        rowRoot.setBackgroundResource(
            if (isPicked) R.drawable.bg_region_row_selected else R.drawable.bg_region_row,
        )
        check.visibility = if (isPicked) View.VISIBLE else View.INVISIBLE
        if (pos == 0) {
            flag.visibility = View.VISIBLE
            flag.text = "🌐"
            label.text = fragment.requireContext().getString(R.string.auto_server)
            pingView.text = ""
            // The automatic row has no measurement, so its dot is hidden.
            applyStateTint(dot, null)
            return v
        }
        val s = servers[pos - 1]
        flag.visibility = View.VISIBLE
        flag.text = ServerRepository.countryFlag(s.id)
        label.text = fragment.regionName(s.id)
        // "…" = not measured yet, "—" = measured without a result.
        val cachedSnap = pingCache[s.id]
        // A snapshot with a null count still has a state, so the dot below can be coloured while
        // the text shows "—".
        val pingRow = when {
            cachedSnap == null -> "…"
            cachedSnap.count == null -> "—"
            else -> fragment.getResources().getString(R.string.ping_ms, cachedSnap.count)
        }
        pingView.setText(pingRow)
        applyStateTint(dot, cachedSnap?.state)
        return v
    }

    /** Colours the state dot; hidden when the state is unknown. */
    private fun applyStateTint(dot: View, state: ServerHealth?) {
        val tint = when (state) {
            // This branch returns from the function, so tint only ever holds a colour for the
            // three health values. Because the when is an expression it must stay exhaustive, and
            // any new ServerHealth value needs a branch here.
            null -> return dot.setVisibility(View.INVISIBLE)
            ServerHealth.SERVED -> R.color.tunnel_state_ok
            ServerHealth.BPC_ONLY -> R.color.tunnel_state_partial
            ServerHealth.DOWN -> R.color.tunnel_state_down
        }
        dot.setVisibility(View.VISIBLE)
        dot.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(fragment.requireContext(), tint)))
    }
}
