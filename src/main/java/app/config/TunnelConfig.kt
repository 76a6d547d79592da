/*
 * Reads wg-quick text into typed Interface and Peer configs and writes them back out. parse reads
 * line by line, checking only section and key names and storing raw values in a Section. Only
 * after the whole input is read do toInterface and toPeer convert and validate the values, so
 * value errors carry no line number. Every failure goes through fail and surfaces as
 * ConfigParseException. toWgQuickString prints the entries lists of InterfaceConfig and
 * PeerConfig, so output key order follows those lists, not the input.
 */
package app.config

import android.util.Base64
import java.io.IOException
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress

/** A tunnel config in wg-quick format: one [Interface] section and its [Peer] sections. */
class TunnelConfig(val interfaceSection: InterfaceConfig, val peers: List<PeerConfig>) {

    /** The config as wg-quick text, as the config files and the tunnel engine take it. */
    fun toWgQuickString(): String = buildString {
        append("[Interface]\n")
        // Values print with their toString, so joined address lists and numbers come out as
        // entries() built them.
        interfaceSection.entries().forEach { (key, value) -> append(key).append(" = ").append(value).append('\n') }
        peers.forEach { peer ->
            append("\n[Peer]\n")
            peer.entries().forEach { (key, value) -> append(key).append(" = ").append(value).append('\n') }
        }
    }

    companion object {
        private const val INTERFACE = "[Interface]"
        private const val PEER = "[Peer]"
        /**
         * Lookups against these names ignore case and store the canonical spelling, so
         * 'privatekey' and 'PrivateKey' land in the same slot.
         */
        private val KEYS = mapOf(
            INTERFACE to listOf(
                "PrivateKey", "Address", "DNS", "ListenPort", "MTU", "Jc", "Jmin", "Jmax",
                "S1", "S2", "S3", "S4", "H1", "H2", "H3", "H4", "I1", "I2", "I3", "I4", "I5",
            ),
            PEER to listOf("PublicKey", "PresharedKey", "AllowedIPs", "Endpoint", "PersistentKeepalive"),
        )

        /** Reads wg-quick text; a bad config throws [ConfigParseException] with the reason. */
        @JvmStatic
        @Throws(IOException::class, ConfigParseException::class)
        fun parse(input: InputStream): TunnelConfig {
            val sections = mutableListOf<Section>()
            input.bufferedReader().useLines { lines ->
                lines.forEachIndexed { index, raw ->
                    val line = raw.substringBefore('#').trim()
                    val at = "line ${index + 1}"
                    when {
                        line.isEmpty() -> Unit
                        // A header must equal a known name ignoring case: '[peer]' is stored as
                        // '[Peer]', while '[Peer] x' fails.
                        line.startsWith("[") -> sections += Section(
                            KEYS.keys.firstOrNull { it.equals(line, ignoreCase = true) }
                                ?: fail("$at: unknown section $line")
                        )
                        else -> {
                            // Key lines before the first header have no section and fail.
                            val section = sections.lastOrNull() ?: fail("$at: '$line' is outside a section")
                            if ('=' !in line) fail("$at: no '=' in '$line'")
                            val key = line.substringBefore('=').trim()
                            val known = KEYS.getValue(section.name).firstOrNull { it.equals(key, ignoreCase = true) }
                                ?: fail("$at: unknown key '$key' in ${section.name}")
                            // Repeated keys append rather than replace: list keys later combine
                            // all their values, single-value keys take the last one.
                            section.values.getOrPut(known) { mutableListOf() } += line.substringAfter('=').trim()
                        }
                    }
                }
            }
            val interfaces = sections.filter { it.name == INTERFACE }
            if (interfaces.isEmpty()) fail("no $INTERFACE section")
            if (interfaces.size > 1) fail("more than one $INTERFACE section")
            // A config with no peers is accepted and gets an empty peer list.
            return TunnelConfig(interfaces[0].toInterface(), sections.filter { it.name == PEER }.map { it.toPeer() })
        }

        /**
         * Arguments are evaluated in order, so the first bad field in this list is the one
         * reported.
         */
        private fun Section.toInterface() = InterfaceConfig(
            privateKey = key("PrivateKey") ?: fail("$INTERFACE has no PrivateKey"),
            addresses = list("Address").map { cidr("Address", it) },
            dnsServers = list("DNS").map { ip(it) ?: fail("bad address for DNS: '$it'") },
            listenPort = number("ListenPort", 65535),
            mtu = number("MTU", 65535),
            junkPacketCount = number("Jc"),
            junkPacketMinSize = number("Jmin"),
            junkPacketMaxSize = number("Jmax"),
            initPacketJunkSize = number("S1"),
            responsePacketJunkSize = number("S2"),
            cookieReplyPacketJunkSize = number("S3"),
            transportPacketJunkSize = number("S4"),
            initPacketMagicHeader = header("H1"),
            responsePacketMagicHeader = header("H2"),
            underloadPacketMagicHeader = header("H3"),
            transportPacketMagicHeader = header("H4"),
            specialJunkI1 = one("I1"),
            specialJunkI2 = one("I2"),
            specialJunkI3 = one("I3"),
            specialJunkI4 = one("I4"),
            specialJunkI5 = one("I5"),
        )

        private fun Section.toPeer() = PeerConfig(
            publicKey = key("PublicKey") ?: fail("$PEER has no PublicKey"),
            preSharedKey = key("PresharedKey"),
            allowedIps = list("AllowedIPs").map { cidr("AllowedIPs", it) },
            endpoint = one("Endpoint")?.also {
                // Host is everything before the last colon, so '[fd00::1]:51820' keeps its
                // brackets and yields port 51820; the host is only checked for being non-empty.
                val host = it.substringBeforeLast(':')
                val port = it.substringAfterLast(':', "").toIntOrNull()
                if (host.isEmpty() || port == null || port !in 0..65535) fail("bad endpoint: '$it'")
            },
            persistentKeepalive = number("PersistentKeepalive", 65535),
        )

        private val IPV4 = Regex("""\d{1,3}(\.\d{1,3}){3}""")
        private val HEADER = Regex("""\d{1,10}(-\d{1,10})?""")

        /** A literal IPv4 or IPv6 address (no name lookup), or null. */
        private fun ip(text: String): InetAddress? = when {
            IPV4.matches(text) -> if (text.split('.').all { it.toInt() <= 255 }) InetAddress.getByName(text) else null
            ':' in text && text.all { it in "0123456789abcdefABCDEF:." } ->
                try { InetAddress.getByName(text) } catch (e: IOException) { null }
            else -> null
        }

        private fun cidr(key: String, text: String): Cidr {
            // The part before '/' must be a literal address, so host names fail here.
            val address = ip(text.substringBefore('/')) ?: fail("bad address for $key: '$text'")
            val max = if (address is Inet4Address) 32 else 128
            val length = if ('/' in text) text.substringAfter('/').toIntOrNull() else max
            if (length == null || length !in 0..max) fail("bad CIDR for $key: '$text'")
            return Cidr(address, length)
        }

        /**
         * Returning Nothing lets fail stand after ?: and inside expressions of any type.
         */
        private fun fail(reason: String): Nothing = throw ConfigParseException(reason)
    }

    /** One section's values by key, as read; list keys may repeat and add up. */
    private class Section(val name: String) {
        val values = mutableMapOf<String, MutableList<String>>()

        /**
         * The last occurrence wins when a key appears more than once.
         */
        fun one(key: String): String? = values[key]?.last()

        fun list(key: String): List<String> =
            values[key].orEmpty().flatMap { it.split(',') }.map { it.trim() }.filter { it.isNotEmpty() }

        /**
         * An absent key gives null; a present value that is not an integer in 0..max throws, so
         * 'MTU = 70000' fails against 65535.
         */
        fun number(key: String, max: Int = Int.MAX_VALUE): Int? = one(key)?.let {
            it.toIntOrNull()?.takeIf { n -> n in 0..max } ?: fail("bad number for $key: '$it'")
        }

        /** A magic header: a 32-bit number or a range of them ("a-b"). */
        fun header(key: String): String? = one(key)?.also { text ->
            if (!HEADER.matches(text) || text.split('-').any { it.toLong() > 0xFFFFFFFFL }) {
                // Each side is limited to 0xFFFFFFFF, so '5-4294967296' fails on its second
                // number.
                fail("bad number for $key: '$text'")
            }
        }

        /** A key in base64 that must decode to 32 bytes. */
        fun key(key: String): String? = one(key)?.also {
            val bytes = try { Base64.decode(it, Base64.DEFAULT) } catch (e: IllegalArgumentException) { null }
            // 44 characters is the padded base64 length of 32 bytes (ceil(32/3) × 4 = 44); bad
            // base64 decodes to null and fails too.
            if (it.length != 44 || bytes?.size != 32) fail("bad key for $key: must be 32 bytes in base64")
        }
    }
}

/** An IP address with a prefix length, as in Address and AllowedIPs. */
data class Cidr(val address: InetAddress, val prefixLength: Int) {
    override fun toString() = "${address.hostAddress}/$prefixLength"
}
