package app.config

import java.net.InetAddress

/**
 * The [Interface] section: the tunnel's own key, addresses and DNS servers, and the AmneziaWG
 * obfuscation settings (junk packets Jc/Jmin/Jmax, junk sizes S1-S4, magic headers H1-H4, special
 * junk packets I1-I5). Unset values are null.
 */
class InterfaceConfig(
    val privateKey: String,
    val addresses: List<Cidr>,
    val dnsServers: List<InetAddress>,
    val listenPort: Int? = null,
    val mtu: Int? = null,
    val junkPacketCount: Int? = null,
    val junkPacketMinSize: Int? = null,
    val junkPacketMaxSize: Int? = null,
    val initPacketJunkSize: Int? = null,
    val responsePacketJunkSize: Int? = null,
    val cookieReplyPacketJunkSize: Int? = null,
    val transportPacketJunkSize: Int? = null,
    val initPacketMagicHeader: String? = null,
    val responsePacketMagicHeader: String? = null,
    val underloadPacketMagicHeader: String? = null,
    val transportPacketMagicHeader: String? = null,
    val specialJunkI1: String? = null,
    val specialJunkI2: String? = null,
    val specialJunkI3: String? = null,
    val specialJunkI4: String? = null,
    val specialJunkI5: String? = null,
) {
    /** The section's key = value pairs in wg-quick spelling, unset ones left out. */
    internal fun entries(): List<Pair<String, Any?>> = listOf(
        "PrivateKey" to privateKey,
        "Address" to addresses.joinToString(", ").ifEmpty { null },
        "DNS" to dnsServers.joinToString(", ") { it.hostAddress!! }.ifEmpty { null },
        "ListenPort" to listenPort,
        "MTU" to mtu,
        "Jc" to junkPacketCount,
        "Jmin" to junkPacketMinSize,
        "Jmax" to junkPacketMaxSize,
        "S1" to initPacketJunkSize,
        "S2" to responsePacketJunkSize,
        "S3" to cookieReplyPacketJunkSize,
        "S4" to transportPacketJunkSize,
        "H1" to initPacketMagicHeader,
        "H2" to responsePacketMagicHeader,
        "H3" to underloadPacketMagicHeader,
        "H4" to transportPacketMagicHeader,
        "I1" to specialJunkI1,
        "I2" to specialJunkI2,
        "I3" to specialJunkI3,
        "I4" to specialJunkI4,
        "I5" to specialJunkI5,
    ).filter { it.second != null }
}
