package app.config

import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelConfigTest {
    private fun parse(text: String) = TunnelConfig.parse(text.byteInputStream())

    private fun ip(text: String) = InetAddress.getByName(text)

    @Test
    fun readsAmneziaConfigAndWritesItBack() {
        val config = parse(GOOD)
        with(config.interfaceSection) {
            assertEquals(KEY_A, privateKey)
            assertEquals(listOf(Cidr(ip("10.8.0.2"), 32), Cidr(ip("fd00::2"), 128)), addresses)
            assertEquals(listOf("1.1.1.1", "8.8.8.8"), dnsServers.map { it.hostAddress })
            assertEquals(listOf(1280, 4, 40, 70), listOf(mtu, junkPacketCount, junkPacketMinSize, junkPacketMaxSize))
            assertEquals(
                listOf(15, 18, 20, 23),
                listOf(initPacketJunkSize, responsePacketJunkSize, cookieReplyPacketJunkSize, transportPacketJunkSize),
            )
            assertEquals("1 2 3-9 4", "$initPacketMagicHeader $responsePacketMagicHeader " +
                "$underloadPacketMagicHeader $transportPacketMagicHeader")
            assertEquals("<b 0xf6ab><r 10>", specialJunkI1)
        }
        val peer = config.peers.single()
        assertEquals(listOf(KEY_B, KEY_C), listOf(peer.publicKey, peer.preSharedKey))
        assertEquals("vpn.example.org:51820", peer.endpoint)
        assertEquals(listOf(Cidr(ip("0.0.0.0"), 0), Cidr(ip("::"), 0)), peer.allowedIps)
        assertEquals(25, peer.persistentKeepalive)
        val text = config.toWgQuickString()
        assertEquals(text, parse(text).toWgQuickString())
        assertTrue(text.contains("Jc = 4\n") && text.contains("[Peer]\nPublicKey = $KEY_B\n"))
    }

    @Test
    fun rejectsBadConfigsWithTheReason() {
        val peer = "[Peer]\nPublicKey = $KEY_B\n"
        mapOf(
            peer to "no [Interface]",
            "[Interface]\nPrivateKey = $KEY_A\n[Foo]\n" to "line 3: unknown section [Foo]",
            "[Interface]\nPrivateKey = $KEY_A\nTable = off\n" to "line 3: unknown key 'Table'",
            "PrivateKey = $KEY_A\n" to "line 1: 'PrivateKey = $KEY_A' is outside a section",
            "[Interface]\nPrivateKey = $KEY_A\nMTU = 12x0\n" to "bad number for MTU",
            "[Interface]\nPrivateKey = $KEY_A\nH1 = 4294967296\n" to "bad number for H1",
            "[Interface]\nPrivateKey = abc=\n" to "bad key for PrivateKey",
            "[Interface]\nPrivateKey = $KEY_A\nAddress = 10.8.0.300/32\n" to "bad address for Address",
            "[Interface]\nPrivateKey = $KEY_A\nAddress = 10.8.0.2/33\n" to "bad CIDR for Address",
            "[Interface]\nPrivateKey = $KEY_A\nDNS = dns.example.org\n" to "bad address for DNS",
            "[Interface]\nAddress = 10.8.0.2/32\n" to "[Interface] has no PrivateKey",
            "[Interface]\nPrivateKey = $KEY_A\nMTU 1280\n" to "line 3: no '='",
            "[Interface]\nPrivateKey = $KEY_A\n$peer" + "Endpoint = host:99999\n" to "bad endpoint",
            "[Interface]\nPrivateKey = $KEY_A\n[Peer]\nAllowedIPs = 0.0.0.0/0\n" to "[Peer] has no PublicKey",
        ).forEach { (text, reason) ->
            val error = assertThrows(ConfigParseException::class.java) { parse(text) }
            assertTrue("'${error.message}' should say '$reason'", error.message!!.contains(reason))
        }
    }

    private companion object {
        const val KEY_A = "BJ9L2Lj1L4D1/8s34gUkgNtnug1deXPi3MhL7ltx3r4="
        const val KEY_B = "pQ5JJwpWTV9rGHbKlP7IVYD4nPSKnBSdhI7ZTfhQjw0="
        const val KEY_C = "yuP0WAPOMaoQOncn/oQwHlIkJmSere5cegY8ppbaHTs="
        const val GOOD = """
# provider config
[Interface]
PrivateKey = $KEY_A
Address = 10.8.0.2/32, fd00::2/128
DNS = 1.1.1.1
dns = 8.8.8.8
MTU = 1280
Jc = 4
Jmin = 40
Jmax = 70
S1 = 15
S2 = 18
S3 = 20
S4 = 23
H1 = 1
H2 = 2
H3 = 3-9
H4 = 4
I1 = <b 0xf6ab><r 10>

[Peer]
PublicKey = $KEY_B
PresharedKey = $KEY_C
AllowedIPs = 0.0.0.0/0, ::/0
Endpoint = vpn.example.org:51820
PersistentKeepalive = 25
"""
    }
}
