/*
 * Tracks the system default network through a ConnectivityManager callback and reports changes of
 * its type. Capability updates classify the network, checking Wi-Fi before cellular and treating
 * anything else as OTHER. Losing the tracked network sets NONE. update calls the listener only
 * when the type actually differs. Nothing is tracked until bind is called, and bind registers the
 * callback at most once.
 */
package app.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log

/**
 * Follows the default network and calls [listener] with the old and the new [NetworkType] when
 * the type changes.
 */
class NetworkMonitor(context: Context, val listener: (NetworkType, NetworkType) -> Unit) {
    val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    var bound = false
    var currentNetwork: Network? = null
    var networkType = NetworkType.NONE
    var networkDetails: NetworkCapabilities? = null

    val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            currentNetwork = network
            networkDetails = capabilities
            update(
                when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
                    else -> NetworkType.OTHER
                }
            )
        }

        override fun onLost(network: Network) {
            // A loss reported for a network other than the tracked one is ignored, so a late loss
            // after a switch does not report NONE.
            if (network != currentNetwork) return
            currentNetwork = null
            networkDetails = null
            update(NetworkType.NONE)
        }
    }

    private fun update(type: NetworkType) {
        val old = networkType
        if (old == type) return
        networkType = type
        Log.d("AmneziaWG/NetworkState", "Network changed: $old -> $type")
        listener(old, type)
    }

    fun bind() {
        if (bound) return
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        bound = true
    }
}
