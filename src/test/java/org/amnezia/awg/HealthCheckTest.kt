package org.amnezia.awg

import android.os.SystemClock
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import app.config.TunnelConfig
import app.core.NetworkType
import app.core.SettingsKeys
import app.server.ServerRepository
import app.settings.AppSettings
import app.stubserver.ProviderStubServer
import app.tunnel.DefaultBackendTest
import app.tunnel.TunnelState
import app.tunnel.VpnTunnelService
import app.tunnel.ui.ObservableTunnel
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
 * interface (until a test lets it), so every escalation step fails in turn.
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
        escalation(autoMode = true, "netherlands", "usa")
        assertEquals(
            listOf(
                "probe failed (1/2)", "probe failed (2/2)", "unhealthy", "Reconnect netherlands failed",
                "Re-provisioned netherlands", "Failover: netherlands -> usa", "Failover to usa failed",
            ),
            finish(),
        )
    }

    @Test
    fun networkChangesDuringAFailoverStartNoSecondOne() {
        escalation(autoMode = true, "netherlands", "usa") { "Reconnect netherlands failed" in it }
        DefaultBackendTest.SystemVpnBuilder.refuse = false // the second reconnect comes up
        pump(Duration.ofMillis(100)) { tunnels[0].state == TunnelState.UP }
        repeat(2) { app.networkState.listener(NetworkType.WIFI, NetworkType.CELLULAR) }
        val end = SystemClock.uptimeMillis() + 10_000
        pump(Duration.ofSeconds(1)) { SystemClock.uptimeMillis() >= end }
        assertEquals(listOf("probe failed (1/2)", "probe failed (2/2)", "unhealthy", "Reconnect netherlands failed"), logged())
        assertEquals(TunnelState.UP, tunnels[0].state)
    }

    @Test
    fun outsideAutoModeStaysOnTheServer() {
        // Both reconnects fail, then no config can be fetched; the system would open the interface again.
        escalation(autoMode = false, "netherlands", "usa") {
            ShadowLog.getLogsForTag("AmneziaWG/Application").count { "up failed" in it.msg } == 2
        }
        stub.stop()
        DefaultBackendTest.SystemVpnBuilder.refuse = false
        assertEquals("Auto mode off", finish().last())
        pump { tunnels[0].state == TunnelState.UP }
    }

    @Test
    fun withoutAnotherServerGivesUp() {
        escalation(autoMode = true, "netherlands")
        assertEquals("Failover: no alternative", finish().last())
    }

    private val steps = listOf(
        "probe failed (1/2)", "probe failed (2/2)", "unhealthy", "Reconnect netherlands failed",
        "Re-provisioned netherlands", "Failover: netherlands -> usa", "Failover to usa failed",
        "Auto mode off", "Failover: no alternative",
    )
    private val done = listOf("Failover to usa failed", "Auto mode off", "Failover: no alternative")
    private lateinit var tunnels: List<ObservableTunnel>

    private fun logged() = ShadowLog.getLogsForTag("AmneziaWG/Application")
        .mapNotNull { log -> steps.firstOrNull { it in log.msg } }

    /** Lets the health check run until its escalation ends; gives the steps it logged. */
    private fun finish(): List<String> {
        pump(Duration.ofSeconds(1)) { logged().any { it in done } }
        return logged()
    }

    /** Brings the first tunnel up, then lets the health check run until [until] holds for the steps logged. */
    private fun escalation(autoMode: Boolean, vararg regions: String, until: (List<String>) -> Boolean = { true }) {
        ShadowLog.clear()
        ShadowVpnService.setPrepareResult(null)
        ServerRepository.baseUrl = "http://127.0.0.1:${stub.start()}/"
        runBlocking { AppSettings.dataStore().edit { it[SettingsKeys.autoModeKey] = autoMode } }
        pump { app.tunnelManager.tunnelRepository.let { true } }
        tunnels = regions.map { region ->
            val config = TunnelConfig.parse(ServerRepository.fetchConfig(app, region)!!.byteInputStream())
            val created = GlobalScope.async(Dispatchers.IO) { app.tunnelManager.create(region, config) }
            pump { created.isCompleted }
            created.getCompleted()
        }
        val up = GlobalScope.async(Dispatchers.IO) { tunnels[0].setState(TunnelState.UP) }
        pump { up.isCompleted }
        DefaultBackendTest.SystemVpnBuilder.refuse = true
        pump(Duration.ofSeconds(1)) { until(logged()) }
    }

    /** Runs the main looper (and the clock, if [step] is given) and serves VPN service starts until [condition]. */
    private fun pump(step: Duration = Duration.ZERO, condition: () -> Boolean) = pumpUntil(app, services, step, condition = condition)
}
