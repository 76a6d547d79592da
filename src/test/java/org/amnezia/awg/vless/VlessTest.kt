/*
 * Robolectric tests run the main screen's power button and VlessService against a local provider
 * stub server, with VPN consent and the disclosure already accepted. Robolectric does not run the
 * services the app asks to start, so pump takes each started intent from the shadow application
 * and builds a VpnTunnelService or VlessService controller, kept in wg and vless for assertions
 * and teardown. Shadows replace the VPN builder and ParcelFileDescriptor.detachFd, and one test
 * makes LibXray.startTun2Socks fail. setUp points ServerRepository at the stub's port, and
 * tearDown destroys every controller and resets the shared static state, so that one test's state
 * does not leak into the next.
 */
package org.amnezia.awg.vless

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import app.config.TunnelConfig
import app.rednomadvpn.client.R
import app.server.ServerRepository
import app.stubserver.ProviderStubServer
import app.tunnel.DefaultBackendTest.SystemVpnBuilder
import app.tunnel.TunnelState
import app.tunnel.VpnTunnelService
import connection.ConnectionManager
import java.io.File
import java.time.Duration
import kotlinx.coroutines.launch
import libXray.LibXray
import org.amnezia.awg.Application
import org.amnezia.awg.activity.MainActivity
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.fragment.TunnelListFragment
import org.amnezia.awg.fragment.startVlessFallback
import org.amnezia.awg.model.TunnelManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import split.SplitTunnelConfig

/** VLESS from the main screen and VlessService, against the provider stub, with the VPN consent given. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemVpnBuilder::class, VlessTest.DetachableFd::class])
class VlessTest {
    /** detachFd as on a device: the descriptor is handed over (Robolectric's JVM descriptor has no owner id). */
    @Implements(ParcelFileDescriptor::class)
    class DetachableFd : ShadowParcelFileDescriptor() {
        /**
         * Returns the JVM descriptor number without detaching it, so the code that takes the
         * descriptor still gets a usable number.
         */
        @Implementation
        fun detachFd(): Int = super.getFd()
    }

    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The stub is lazy so that it is built after the TemporaryFolder rule has created tmp.root,
     * which does not exist yet when field initializers run.
     */
    private val stub by lazy { ProviderStubServer(File("stubs/server-data"), tmp.root) }
    /**
     * Holds every VpnTunnelService controller pump builds, so that tearDown can destroy each one.
     */
    private val wg = mutableListOf<ServiceController<VpnTunnelService>>()
    /**
     * The one VlessService controller; pump delivers later start intents to it with withIntent
     * instead of building another.
     */
    private var vless: ServiceController<VlessService>? = null
    /**
     * Records each ACTION_START intent, including those not served when serveVless is false.
     */
    private val vlessStarts = mutableListOf<Intent>()
    /** Whether the pump starts VlessService for the start intents it sees, as the system would. */
    private var serveVless = true
    /**
     * Only start() sets this, and tests that call ConnectionManager directly never do, so tearDown
     * and pump check isInitialized first.
     */
    private lateinit var screen: ActivityController<MainActivity>
    private lateinit var b: TunnelListFragmentBinding

    @Before
    fun setUp() {
        // With a null prepare result, VpnService.prepare reports that consent is already given.
        ShadowVpnService.setPrepareResult(null)
        app.getSharedPreferences("xvpn_onboarding", Context.MODE_PRIVATE).edit()
            .putBoolean("vpn_disclosure_accepted_v1", true).commit()
        // stub.start() returns the port the stub listens on.
        ServerRepository.baseUrl = "http://127.0.0.1:${stub.start()}/"
    }

    @After
    fun tearDown() {
        if (::screen.isInitialized) screen.pause().stop().destroy()
        vless?.destroy()
        wg.forEach { it.destroy() }
        stub.stop()
        ServerRepository.baseUrl = null
        ConnectionManager.reset()
        SplitTunnelConfig.ruIps = emptyList()
        SystemVpnBuilder.refuse = false
    }

    @Test
    fun vlessModeConnectsOverVlessWithTheSplitRoutesAndPowerStopsIt() {
        start("VLESS")
        b.powerButton.performClick()
        // The connected status reads the status_connected string, then " · ", then the protocol
        // name.
        pump { status() == connected("VLESS") }
        assertTrue(VlessService.running)
        assertTrue(wg.isEmpty())
        assertEquals("netherlands", vlessStarts.single().getStringExtra("regionId"))
        assertEquals(8443, vlessStarts.single().getIntExtra("port", 0))
        // SystemVpnBuilder.established holds the interface that was built; the assertion message
        // lists all of its routes.
        val routes = SystemVpnBuilder.established!!.routes.map { it.destination.toString() }
        assertTrue(routes.toString(), "0.0.0.0/0" in routes && "198.51.100.0/24" in routes)

        b.powerButton.performClick()
        pump { !VlessService.running && status() == app.getString(R.string.status_disconnected) }
        assertFalse(xrayRunning())
    }

    @Test
    fun autoFallsBackToWireGuardWhenVlessDoesNotComeUpInTime() {
        // With serveVless off, VlessService never runs, so AUTO mode has to give up on VLESS and
        // fall back.
        serveVless = false
        start("AUTO")
        b.powerButton.performClick()
        // A 250 ms step advances the looper clock on each pass, so the fallback timer fires
        // without waiting in real time.
        pump(Duration.ofMillis(250)) { status() == connected("AWG") }
        assertEquals(1, vlessStarts.size)
        assertFalse(VlessService.running)
        assertEquals(TunnelState.UP, tunnel("netherlands")?.state)
    }

    @Test
    fun aWireGuardTunnelThatNeverConnectedIsTakenOverByVless() {
        start("AUTO")
        val fragment = fragment()
        val config = TunnelConfig.parse(ServerRepository.fetchConfig(app, "netherlands")!!.byteInputStream())
        var done = false
        // Runs startVlessFallback from the fragment's lifecycleScope; done flips only after it
        // returns.
        fragment.lifecycleScope.launch {
            val tunnel = TunnelManager.create("netherlands", config)
            // The tunnel is set UP but never connects, which is the case the fallback takes over.
            tunnel.setState(TunnelState.UP)
            startVlessFallback(fragment, tunnel)
            done = true
        }
        pump(Duration.ofMillis(250)) { done && VlessService.running }
        // The one WireGuard service was started for the UP state, and the tunnel must now be DOWN.
        assertEquals(1, wg.size)
        assertEquals(TunnelState.DOWN, tunnel("netherlands")?.state)
        pump(Duration.ofMillis(250)) { status() == connected("VLESS") }
    }

    @Test
    fun aServerWithoutVlessParametersIsNotStartedOverVless() {
        start("AUTO")
        val usa = ServerRepository.servers.single { it.id == "usa" }
        assertEquals(null, usa.vless)
        // The server has no vless parameters, so startVless returns false and requests no service
        // start.
        assertFalse(kotlinx.coroutines.runBlocking { ConnectionManager.startVless(app, usa) })
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    /** A failed tun2socks start stops the core it started. */
    @Test
    @Config(shadows = [SystemVpnBuilder::class, DetachableFd::class, RefusingTun2Socks::class], instrumentedPackages = ["libXray"])
    fun aFailedTun2SocksStartStopsTheCore() {
        // instrumentedPackages on this test lets RefusingTun2Socks replace LibXray's method.
        val params = ServerRepository.servers.single { it.id == "netherlands" }
        assertTrue(kotlinx.coroutines.runBlocking { ConnectionManager.startVless(app, params) })
        pump { vless != null }
        pump { RefusingTun2Socks.refused }
        // Gives the service time to stop the core after the refusal before xrayRunning is read.
        Thread.sleep(200)
        assertFalse(xrayRunning())
        assertFalse(VlessService.running)
    }

    /** The system refuses the VPN interface (consent revoked): the core started for it is stopped. */
    @Test
    fun aRefusedVpnInterfaceStopsTheCore() {
        // With refuse set, SystemVpnBuilder fails to establish the interface, and the test waits
        // for a log line that mentions "establish".
        SystemVpnBuilder.refuse = true
        val params = ServerRepository.servers.single { it.id == "netherlands" }
        assertTrue(kotlinx.coroutines.runBlocking { ConnectionManager.startVless(app, params) })
        pump { ShadowLog.getLogsForTag("ExampleApp/Vless").any { "establish" in it.msg } }
        assertFalse(xrayRunning())
        assertFalse(VlessService.running)
    }

    /** Two start requests in quick succession bring up one core and one interface. */
    @Test
    fun aSecondStartWhileTheFirstRunsStartsNothingMore() {
        val params = ServerRepository.servers.single { it.id == "netherlands" }
        assertTrue(kotlinx.coroutines.runBlocking { ConnectionManager.startVless(app, params) })
        // This test builds the controller itself and delivers the same intent twice, with start
        // ids 1 and 2.
        val start = shadowOf(app).nextStartedService
        vless = Robolectric.buildService(VlessService::class.java, start).create().startCommand(0, 1).startCommand(0, 2)
        val ends = listOf("VLESS tunnel up", "already running")
        // Waits until both starts have logged one of the two outcomes, then checks that exactly
        // one brought the tunnel up.
        pump { ShadowLog.getLogsForTag("ExampleApp/Vless").count { log -> ends.any { it in log.msg } } == 2 }
        assertEquals(1, ShadowLog.getLogsForTag("ExampleApp/Vless").count { "VLESS tunnel up" in it.msg })
    }

    @Implements(LibXray::class)
    class RefusingTun2Socks {
        companion object {
            /**
             * Volatile because pump reads it on the test thread, while it is set wherever
             * startTun2Socks is called.
             */
            @Volatile var refused = false

            /**
             * Returns the text "refused" instead of starting tun2socks, and records that it was
             * called.
             */
            @JvmStatic @Implementation
            fun startTun2Socks(config: libXray.Tun2SocksConfig, fd: Int): String = "refused".also { refused = true }
        }
    }

    /**
     * Reads LibXray's static xrayRunning field by reflection.
     */
    private fun xrayRunning() = ReflectionHelpers.getStaticField<Boolean>(LibXray::class.java, "xrayRunning")

    private fun connected(protocol: String) = app.getString(R.string.status_connected) + " · " + protocol

    private fun start(mode: String) {
        // The mode and the shown protocol switch are set before the activity is built, so the
        // screen sees them when it is created.
        ConnectionManager.setProtocol(app, connection.ProtocolMode.valueOf(mode))
        if (!ConnectionManager.isProtocolShown(app)) ConnectionManager.toggleProtocolSwitch(app)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        b = DataBindingUtil.findBinding(fragment().requireView())!!
        // Tests click the power button, so start() waits until it is enabled.
        pump { b.powerButton.isEnabled }
    }

    private fun fragment() = screen.get().supportFragmentManager.findFragmentById(R.id.tunnel_list_fragment) as TunnelListFragment

    private fun status() = b.connectionStatus.text.toString()

    private fun tunnel(name: String) =
        kotlinx.coroutines.runBlocking { app.tunnelManager.tunnelRepository.getTunnels() }.firstOrNull { it.name == name }

    /** Runs the main looper (and the clock by [step]) and serves the VPN services' starts until [condition]. */
    private fun pump(step: Duration = Duration.ZERO, condition: () -> Boolean) {
        // The deadline is 30 seconds, after which check throws "timed out".
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idleFor advances the looper clock by step and runs the tasks that fall due; ZERO
            // only runs those already due.
            if (::screen.isInitialized) shadowOf(Looper.getMainLooper()).idleFor(step)
            // Each pass takes at most one started intent, so several starts are served over
            // several passes.
            shadowOf(app).nextStartedService?.let {
                when (it.component?.className) {
                    VpnTunnelService::class.java.name ->
                        wg += Robolectric.buildService(VpnTunnelService::class.java, it).create().startCommand(0, 1)
                    VlessService::class.java.name -> {
                        if (it.action == VlessService.ACTION_START) vlessStarts += it
                        // The first served start creates the controller with start id 1, and each
                        // later one reuses it through withIntent with start id 2.
                        if (serveVless) vless = vless?.withIntent(it)?.startCommand(0, 2)
                            ?: Robolectric.buildService(VlessService::class.java, it).create().startCommand(0, 1)
                    }
                }
            }
            Thread.sleep(10)
        }
    }
}
