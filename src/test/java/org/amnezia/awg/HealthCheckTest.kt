package org.amnezia.awg

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import app.config.TunnelConfig
import app.core.SettingsKeys
import app.server.ServerRepository
import app.settings.AppSettings
import app.stubserver.ProviderStubServer
import app.tunnel.DefaultBackendTest
import app.tunnel.TunnelState
import app.tunnel.VpnTunnelService
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

/**
 * The Application's health check against the provider stub on loopback: the probe endpoints
 * (a loopback port nobody serves) never answer, and the system refuses to reopen the VPN
 * interface, so every escalation step fails in turn.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DefaultBackendTest.SystemVpnBuilder::class])
class HealthCheckTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val services = mutableListOf<ServiceController<VpnTunnelService>>()
    private val stub by lazy { ProviderStubServer(File("stubs/server-data"), tmp.root) }

    @After
    fun tearDown() {
        services.forEach { it.destroy() }
        stub.stop()
        ServerRepository.baseUrl = null
        DefaultBackendTest.SystemVpnBuilder.refuse = false
    }

    @Test
    fun inAutoModeReconnectsTwiceThenReprovisionsThenSwitchesToTheFastestOther() {
        assertEquals(
            listOf(
                "probe failed (1/2)", "probe failed (2/2)", "unhealthy", "Reconnect netherlands failed",
                "Re-provisioned netherlands", "Failover: netherlands -> usa", "Failover to usa failed",
            ),
            escalation(autoMode = true, "netherlands", "usa"),
        )
    }

    @Test
    fun outsideAutoModeStaysOnTheServer() {
        assertEquals("Auto mode off", escalation(autoMode = false, "netherlands", "usa").last())
    }

    @Test
    fun withoutAnotherServerGivesUp() {
        assertEquals("Failover: no alternative", escalation(autoMode = true, "netherlands").last())
    }

    /** Brings the first tunnel up, then lets the health check run; gives the steps it logged. */
    private fun escalation(autoMode: Boolean, vararg regions: String): List<String> {
        ShadowLog.clear()
        ShadowVpnService.setPrepareResult(null)
        ServerRepository.baseUrl = "http://127.0.0.1:${stub.start()}/"
        runBlocking { AppSettings.dataStore().edit { it[SettingsKeys.autoModeKey] = autoMode } }
        pump { app.tunnelManager.tunnelRepository.let { true } }
        val tunnels = regions.map { region ->
            val config = TunnelConfig.parse(ServerRepository.fetchConfig(app, region)!!.byteInputStream())
            val created = GlobalScope.async(Dispatchers.IO) { app.tunnelManager.create(region, config) }
            pump { created.isCompleted }
            created.getCompleted()
        }
        val up = GlobalScope.async(Dispatchers.IO) { tunnels[0].setState(TunnelState.UP) }
        pump { up.isCompleted }
        DefaultBackendTest.SystemVpnBuilder.refuse = true

        val steps = listOf(
            "probe failed (1/2)", "probe failed (2/2)", "unhealthy", "Reconnect netherlands failed",
            "Re-provisioned netherlands", "Failover: netherlands -> usa", "Failover to usa failed",
            "Auto mode off", "Failover: no alternative",
        )
        val done = listOf("Failover to usa failed", "Auto mode off", "Failover: no alternative")
        fun logged() = ShadowLog.getLogsForTag("AmneziaWG/Application")
            .mapNotNull { log -> steps.firstOrNull { it in log.msg } }
        pump(Duration.ofSeconds(1)) { logged().any { it in done } }
        return logged()
    }

    /** Runs the main looper (and the clock, if [step] is given) and serves VPN service starts until [condition]. */
    private fun pump(step: Duration = Duration.ZERO, condition: () -> Boolean) = pumpUntil(app, services, step, condition = condition)
}
