package app.config

/** A [Peer] section: the server's key, the IPs routed to it, where it is and the keepalive. */
class PeerConfig(
    val publicKey: String,
    val preSharedKey: String? = null,
    val allowedIps: List<Cidr> = emptyList(),
    val endpoint: String? = null,
    val persistentKeepalive: Int? = null,
) {
    /** The section's key = value pairs in wg-quick spelling, unset ones left out. */
    internal fun entries(): List<Pair<String, Any?>> = listOf(
        "PublicKey" to publicKey,
        "PresharedKey" to preSharedKey,
        "AllowedIPs" to allowedIps.joinToString(", ").ifEmpty { null },
        "Endpoint" to endpoint,
        "PersistentKeepalive" to persistentKeepalive,
    ).filter { it.second != null }
}
