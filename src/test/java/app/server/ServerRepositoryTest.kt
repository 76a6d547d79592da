package app.server

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.stubserver.ProviderStubServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val data = File("stubs/server-data")
    private val stubs = mutableListOf<ProviderStubServer>()

    private fun stub(stateDir: File = tmp.newFolder()) = ProviderStubServer(data, stateDir).also { stubs += it }

    @After
    fun tearDown() {
        stubs.forEach { it.stop() }
        ServerRepository.baseUrl = null
    }

    private fun settings(config: String): Map<String, List<String>> {
        val sections = linkedMapOf<String, MutableList<String>>()
        var current = ""
        for (line in config.lines().map { it.trim() }.filter { it.isNotEmpty() }) {
            if (line.startsWith("[")) current = line.also { sections[it] = mutableListOf() }
            else sections.getValue(current) += line.substringBefore('=').trim()
        }
        return sections
    }

    @Test
    fun listsServersAndFetchesFreshConfigsFromTheStub() {
        val port = stub().start()
        ServerRepository.baseUrl = "http://127.0.0.1:$port/"

        val servers = ServerRepository.servers
        assertEquals(listOf("netherlands", "germany", "usa"), servers.map { it.id })
        assertEquals("127.0.0.1:$port", servers[0].endpoint)
        assertEquals("xtls-rprx-vision", servers[0].vless?.flow)
        assertNull(servers[2].vless)
        assertEquals("\uD83C\uDDF3\uD83C\uDDF1", ServerRepository.countryFlag("netherlands").toString())
        assertEquals("\uD83C\uDF10", ServerRepository.countryFlag("nowhere").toString())

        // TODO(tunnel): check with app.config.TunnelConfig.parse once it is on main.
        val first = ServerRepository.fetchConfig(context, "netherlands")!!
        val awg = listOf("PrivateKey", "Address", "DNS", "MTU", "Jc", "Jmin", "Jmax", "S1", "S2", "H1", "H2", "H3", "H4")
        assertEquals(mapOf("[Interface]" to awg, "[Peer]" to listOf("PublicKey", "AllowedIPs", "Endpoint", "PersistentKeepalive")), settings(first))
        assertTrue(first.contains("Endpoint = 127.0.0.1:$port"))
        val second = ServerRepository.fetchConfig(context, "netherlands")!!
        assertNotEquals(first.lines().first { it.startsWith("PrivateKey") }, second.lines().first { it.startsWith("PrivateKey") })
        assertNull(ServerRepository.fetchConfig(context, "nowhere"))

        assertTrue(JSONObject(ServerRepository.fetchStrings(context)!!).getJSONObject("locales").has("ru"))
    }

    @Test
    fun pinnedHttpsTakesOnlyTheListedCertificate() {
        val first = stub()
        val port = first.start()
        ServerRepository.baseUrl = "http://127.0.0.1:$port/"
        val germany = ServerRepository.servers.first { it.id == "germany" }
        assertTrue(germany.provisionUrl.startsWith("https://127.0.0.1:${first.tlsPort()}/"))
        assertEquals(64, germany.tlsSha256.length)
        assertTrue(ServerRepository.fetchConfig(context, "germany")!!.contains("[Peer]"))
        assertTrue(ServerRepository.register(context, "127.0.0.1", germany.provisionUrl.replace("/provision", "/register")).isNotEmpty())

        // The same addresses now answer with another certificate, whose hash the held list lacks
        // (the per-host record of the first hash is dropped, so only the list's hash decides).
        val tlsPort = first.tlsPort()
        first.stop()
        stub().start(port, tlsPort)
        File(context.filesDir, "xvpn_host_pins.json").delete()
        assertNull(ServerRepository.fetchConfig(context, "germany"))
        assertNotNull(ServerRepository.fetchConfig(context, "netherlands"))
    }

    @Test
    fun probeLatencyTimesATcpConnect() {
        val loopback = InetAddress.getByName("127.0.0.1")
        ServerSocket(0, 1, loopback).use { open ->
            val ms = ServerRepository.probeLatency(2000, "127.0.0.1:${open.localPort}")
            assertTrue(ms != null && ms in 0..2000)
        }
        val closed = ServerSocket(0, 1, loopback).use { it.localPort }
        assertNull(ServerRepository.probeLatency(2000, "127.0.0.1:$closed"))
    }
}
