package connection

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import app.server.Server
import app.server.ServerRepository
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.vless.VlessService

/** Which transport carries the connection now. */
enum class ProtocolType { WIREGUARD, VLESS, NONE }

/** The protocol the user chose in the settings: AUTO picks per server, the others pin one. */
enum class ProtocolMode { AUTO, WIREGUARD, VLESS }

/**
 * The connection as the main screen sees it: the active transport and server, the protocol
 * settings, and which transport worked last per server. [onRefresh] is run after a change.
 */
object ConnectionManager {
    @Volatile
    var onRefresh: (() -> Unit)? = null

    @Volatile
    var activeProtocol: ProtocolType = ProtocolType.NONE

    @Volatile
    var activeServerId: String? = null

    /** Forgets the active transport and server, as after stopping VLESS. */
    fun reset() {
        activeProtocol = ProtocolType.NONE
        activeServerId = null
        onRefresh?.invoke()
    }

    private fun prefs(context: Context) = context.getSharedPreferences("connection", Context.MODE_PRIVATE)

    /** The chosen protocol mode; AUTO unless the settings pinned one. */
    fun getMode(context: Context): ProtocolMode =
        prefs(context).getString("protocol_mode", null)
            ?.let { name -> ProtocolMode.values().firstOrNull { it.name == name } } ?: ProtocolMode.AUTO

    /** Whether the status shows the transport ("· AWG" / "· VLESS"). */
    fun isProtocolShown(context: Context): Boolean = prefs(context).getBoolean("show_protocol", false)

    /** Stores the protocol mode chosen in the settings. */
    fun setProtocol(context: Context, mode: ProtocolMode) {
        prefs(context).edit().putString("protocol_mode", mode.name).apply()
    }

    /** Flips whether the status shows the transport. */
    fun toggleProtocolSwitch(context: Context) {
        prefs(context).edit().putBoolean("show_protocol", !isProtocolShown(context)).apply()
    }

    /** Stores the transport that carried data for this server. */
    fun rememberProtocol(context: Context, serverId: String, type: ProtocolType) {
        prefs(context).edit().putString("protocol_$serverId", type.name).apply()
    }

    /**
     * Starts the VLESS transport to server once the VPN consent is given: registers this install
     * with the server's region for its client id and sends VlessService the start intent with the
     * server's VlessParams. False when there is no consent, no VLESS parameters or no registration;
     * true means only that the service was asked to start (it sets `VlessService.running` when up).
     */
    suspend fun startVless(context: Context, server: Server): Boolean {
        val vless = server.vless ?: return false
        if (VpnService.prepare(context) != null) {
            Log.w(TAG, "VLESS start for ${server.id}: no VPN consent")
            return false
        }
        val base = server.provisionUrl.removeSuffix("/provision")
        if (base.isBlank()) return false
        val uuid = withContext(Dispatchers.IO) {
            runCatching { ServerRepository.register(context, URL("$base/provision").host, "$base/register") }
                .onFailure { Log.w(TAG, "VLESS registration for ${server.id} failed: $it") }
                .getOrNull()
        } ?: return false
        val host = server.endpoint.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
        context.startService(
            Intent(context, VlessService::class.java).setAction(VlessService.ACTION_START)
                .putExtra("address", host)
                .putExtra("port", vless.port)
                .putExtra("uuid", uuid)
                .putExtra("publicKey", vless.publicKey)
                .putExtra("shortId", vless.shortId)
                .putExtra("sni", vless.sni)
                .putExtra("regionId", server.id)
                .putExtra("provisionUrl", server.provisionUrl),
        )
        return true
    }

    private const val TAG = "ConnectionManager"
}
