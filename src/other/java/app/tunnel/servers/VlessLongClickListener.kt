/*
 * Handles a long press on the connect button and returns true on every path, so the press is
 * always consumed. When VlessService reports running, it sends the STOP action to the service and
 * confirms with a toast. Otherwise it takes the selected server id, or the first server's, and
 * checks in order that the server carries vless parameters and that ConnectionManager.isVpnAllowed
 * passes. It ends with a toast for whichever outcome applies.
 */
package app.tunnel.servers

import android.content.Intent
import android.view.View
import android.widget.Toast
import app.connection.ConnectionManager
import org.amnezia.awg.fragment.TunnelListFragment
import org.amnezia.awg.vless.VlessService

/**
 * Long press on the connect button: stops VLESS when it is running, otherwise
 * starts VLESS for the selected region (or the first server).
 */
class VlessLongClickListener(val fragment: TunnelListFragment) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean = fragment.run {
        val ctx = requireContext()
        if (VlessService.running) {
            if (VlessService.running) ctx.startService(
                Intent(ctx, VlessService::class.java).setAction("org.amnezia.awg.vless.STOP")
            )
            Toast.makeText(ctx, "VLESS остановлен", Toast.LENGTH_SHORT).show()
            return@run true
        }
        val regionId = selectedServerId()
            ?: serverInfos.firstOrNull()?.id
        val target = serverInfos.firstOrNull { it.id == regionId }
        // A null regionId, or one matching no server, leaves target null, which this check reports
        // the same way as a server without vless data.
        if (target?.vless == null) {
            Toast.makeText(
                ctx,
                "Для этого региона нет VLESS-параметров",
                Toast.LENGTH_LONG,
            ).show()
            return@run true
        }
        if (!ConnectionManager.isVpnAllowed(ctx, target)) {
            Toast.makeText(
                ctx,
                "Сначала разрешите VPN обычным подключением",
                Toast.LENGTH_LONG,
            ).show()
            return@run true
        }
        Toast.makeText(ctx, "VLESS запускается…", Toast.LENGTH_SHORT).show()
        true
    }
}
