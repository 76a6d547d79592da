package connection

import android.content.Context
import android.util.Log
import app.server.Server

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
    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean("show_protocol", false)

    /** Stores the protocol mode chosen in the settings. */
    fun setProtocol(context: Context, mode: ProtocolMode) {
        prefs(context).edit().putString("protocol_mode", mode.name).apply()
    }

    /** Flips whether the status shows the transport. */
    fun toggleProtocolSwitch(context: Context) {
        prefs(context).edit().putBoolean("show_protocol", !isEnabled(context)).apply()
    }

    /** Stores the transport that carried data for this server. */
    fun rememberProtocol(context: Context, serverId: String, type: ProtocolType) {
        prefs(context).edit().putString("protocol_$serverId", type.name).apply()
    }

    /**
     * Starts the VLESS transport to server; false when it cannot be started. The VLESS start
     * (registration, client id and the service's start intent) is not joined yet, so it reports
     * false and the callers go on over WireGuard.
     */
    fun startVless(context: Context, server: Server): Boolean {
        Log.i("ConnectionManager", "VLESS start for ${server.id} is not available")
        return false
    }
}
