/*
 * Drives the main screen end to end under Robolectric against the provider stub on loopback, with
 * the system VPN builder replaced by the backend tests' shadow. Most tests build MainActivity
 * through start(), which waits for the server list and returns the tunnel list fragment's binding.
 * After each click, pump() advances the main looper until a condition holds, usually a status
 * text. Results are read from that text, from the tunnel repository via tunnel(), and from the
 * analytics log lines via events(). setUp fixes the onboarding flag, the WireGuard mode and the
 * stub URL before any activity exists, and tearDown undoes the static state so tests stay
 * independent.
 */
package org.amnezia.awg.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.rednomadvpn.client.R
import app.server.ServerRepository
import app.stubserver.ProviderStubServer
import app.tunnel.DefaultBackendTest
import app.tunnel.TunnelState
import app.tunnel.VpnTunnelService
import java.io.File
import java.time.Duration
import org.amnezia.awg.Application
import org.amnezia.awg.pumpUntil
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.fragment.TunnelListFragment
import org.amnezia.awg.onboarding.OnboardingActivity
import org.amnezia.awg.widget.ToggleSwitch
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** The main screen against the provider stub on loopback, with the VPN consent given. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DefaultBackendTest.SystemVpnBuilder::class])
class MainScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Handed to pumpUntil for the VPN services it serves; tearDown destroys every controller in
     * it.
     */
    private val services = mutableListOf<ServiceController<VpnTunnelService>>()
    /**
     * Lazy because TemporaryFolder creates its root only once the rule has run, after field
     * initialisation. setUp is the first to touch it, through stub.start().
     */
    private val stub by lazy { ProviderStubServer(File("stubs/server-data"), tmp.root) }
    private lateinit var screen: ActivityController<MainActivity>

    @Before
    fun setUp() {
        // Drops earlier captured logs, so events() and finished() see only this test's lines.
        ShadowLog.clear()
        // A null prepare result means VpnService.prepare reports consent as already given, so
        // power connects without the system dialog. The consent test overrides this.
        ShadowVpnService.setPrepareResult(null)
        // With the disclosure accepted, MainActivity does not start the onboarding. The onboarding
        // test clears these prefs to see it.
        app.getSharedPreferences("xvpn_onboarding", Context.MODE_PRIVATE).edit()
            .putBoolean("vpn_disclosure_accepted_v1", true).commit()
        // These tests are about WireGuard; VLESS and the AUTO order are VlessTest's.
        app.getSharedPreferences("connection", Context.MODE_PRIVATE).edit()
            .putString("protocol_mode", "WIREGUARD").commit()
        // start() returns the stub's port. The URL must be set before any activity asks for the
        // server list.
        ServerRepository.baseUrl = "http://127.0.0.1:${stub.start()}/"
    }

    @After
    fun tearDown() {
        if (::screen.isInitialized) screen.pause().stop().destroy()
        services.forEach { it.destroy() }
        stub.stop()
        // Both of these are static, so leaving them set would carry this test's stub URL or
        // refusing builder into the next test.
        ServerRepository.baseUrl = null
        DefaultBackendTest.SystemVpnBuilder.refuse = false
    }

    @Test
    fun powerConnectsToTheFirstServerAndShowsConnected() {
        val b = start()
        b.powerButton.performClick()
        // With consent given, power connects to the first region of the stub's list, netherlands.
        // The test then expects that tunnel UP and a finished attempt logged with status=ok.
        pump { status(b) == app.getString(R.string.status_connected) }
        assertEquals(TunnelState.UP, tunnel("netherlands")?.state)
        assertEquals(View.VISIBLE, b.powerIcon.visibility)
        assertTrue(events().any { "connection_finished" in it && "status=ok" in it })
    }

    @Test
    fun withoutVpnConsentPowerAsksForItAndConnectsOnceGiven() {
        // prepare returns this intent, and the screen must launch it for a result. Its action is
        // compared below to prove the right request was made.
        val consent = Intent("android.net.vpn.PREPARE")
        ShadowVpnService.setPrepareResult(consent)
        val b = start()
        b.powerButton.performClick()
        pump { shadowOf(screen.get()).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(screen.get()).nextStartedActivityForResult
        assertEquals(consent.action, asked.intent.action)
        // Consent is marked as given before the result arrives, so the retry after RESULT_OK finds
        // prepare returning null and connects.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(screen.get()).receiveResult(asked.intent, Activity.RESULT_OK, null)
        pump { status(b) == app.getString(R.string.status_connected) }
    }

    @Test
    fun theFirstStartShowsTheOnboardingAndAcceptingIsRemembered() {
        val prefs = app.getSharedPreferences("xvpn_onboarding", Context.MODE_PRIVATE)
        // Clearing the prefs removes the disclosure flag, so the first setup() starts
        // OnboardingActivity instead of staying on the main screen.
        prefs.edit().clear().commit()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val shown = shadowOf(screen.get()).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, shown.component?.className)
        // Built from the very intent MainActivity sent, so the onboarding sees what a real launch
        // would give it.
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, shown).setup().get()
        onboarding.findViewById<View>(R.id.onboarding_accept).performClick()
        assertTrue(prefs.getBoolean("vpn_disclosure_accepted_v1", false))
        assertTrue(onboarding.isFinishing)
    }

    @Test
    fun aServerListThatCannotBeLoadedKeepsPowerOffWithItsOwnMessage() {
        // The stub is stopped before the activity exists, so the first server list request fails.
        // Power and the server card must stay disabled, and the load-failed status must show.
        stub.stop()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val fragment = screen.get().supportFragmentManager.findFragmentById(R.id.tunnel_list_fragment)!!
        val b = androidx.databinding.DataBindingUtil.findBinding<TunnelListFragmentBinding>(fragment.requireView())!!
        pump { status(b) == app.getString(R.string.status_load_failed) }
        assertEquals(false, b.powerButton.isEnabled)
        assertEquals(false, b.serverSelectorCard.isEnabled)
    }

    @Test
    fun longPressReconnectsWithAFreshConfigAndPowerDisconnects() {
        val b = start()
        b.powerButton.performClick()
        pump { status(b) == app.getString(R.string.status_connected) }
        // The interface private key identifies the config in use. A long press must fetch a new
        // one, so the wait needs both a changed key and the connected status again.
        val key = tunnel("netherlands")!!.config!!.interfaceSection.privateKey
        b.powerButton.performLongClick()
        pump { tunnel("netherlands")!!.config!!.interfaceSection.privateKey != key && status(b) == app.getString(R.string.status_connected) }

        // A plain click while connected disconnects; the tunnel stays in the repository, marked
        // DOWN.
        b.powerButton.performClick()
        pump { status(b) == app.getString(R.string.status_disconnected) }
        assertEquals(TunnelState.DOWN, tunnel("netherlands")?.state)
    }

    @Test
    fun aTunnelThatNeverComesUpTimesOutAfter15sThenTheNextServerIsTried() {
        // With the shadow builder's refuse flag set, the tunnel never reaches UP, so only the
        // screen's timeout can end the attempt.
        DefaultBackendTest.SystemVpnBuilder.refuse = true
        val b = start()
        b.powerButton.performClick()
        pump { status(b) == app.getString(R.string.status_connecting) }
        // After 14 s of clock the status must still read connecting. pump's 1 s steps then reach
        // 15 s, when netherlands must finish and germany be tried, giving two finished events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        assertEquals(app.getString(R.string.status_connecting), status(b))
        pump(Duration.ofSeconds(1)) { finished().size == 2 }
        assertEquals(listOf("auto:netherlands", "auto:germany"), finished())
        // Once the second region has failed too, the screen settles on the no-data status.
        assertEquals(app.getString(R.string.status_no_data), status(b))
    }

    @Test
    fun theSettingsAndPowerButtonsSayWhatTheyAreAndSettingsOpensTheSettingsScreen() {
        val b = start()
        assertTrue(shows(b.settingsButton.parent as View, R.string.settings))
        assertTrue(shows(b.powerButton, R.string.power))
        b.settingsButton.performClick()
        assertEquals(ProtocolSettingsActivity::class.java.name, shadowOf(screen.get()).nextStartedActivity.component?.className)
    }

    @Test
    fun theChosenServerReachesTheMainScreenAndIsConnected() {
        val b = start()
        b.serverSelectorCard.performClick()
        val intent = shadowOf(screen.get()).nextStartedActivity
        val select = Robolectric.buildActivity(ServerSelectActivity::class.java, intent).setup()
        val list = select.get().findViewById<ListView>(R.id.dialog_picker_list)
        // The picker fills from the stub in the background. Four entries are expected, and
        // position 3 is the one the test expects to be the USA region.
        pump { list.adapter.count == 4 }
        list.performItemClick(null, 3, 3)
        pump { select.get().isFinishing }
        // A pause and resume give MainActivity its resume pass, where the test expects it to pick
        // up the choice made in ServerSelectActivity.
        screen.pause().resume()
        pump { b.serverSelector.text.toString() == app.getString(R.string.region_usa) }
        b.powerButton.performClick()
        pump { status(b) == app.getString(R.string.status_connected) }
        assertEquals(TunnelState.UP, tunnel("usa")?.state)
    }

    @Test
    fun aConfigThatCannotBeFetchedLeavesTheScreenDisconnected() {
        val b = start()
        // The list is already loaded, so only the config request for the first server fails. The
        // toast is compared as the app shows it, and no tunnel named netherlands may be created.
        stub.stop()
        b.powerButton.performClick()
        pump { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Не удалось получить конфиг", ShadowToast.getTextOfLatestToast())
        pump { status(b) == app.getString(R.string.status_disconnected) }
        assertEquals(null, tunnel("netherlands"))
    }

    @Test
    fun theSelectedTunnelShowsItsDetailAndTheEditorSavesItsConfig() {
        val b = start()
        b.powerButton.performClick()
        pump { status(b) == app.getString(R.string.status_connected) }
        val activity = screen.get()
        // Setting activeTunnel directly shows that tunnel's detail in detail_container without
        // going through the list.
        activity.activeTunnel = tunnel("netherlands")
        val detail = activity.findViewById<View>(R.id.detail_container)
        // 1280 is the MTU in the netherlands config the stub serves, and the endpoint is expected
        // to point at the loopback address.
        pump { detail.findViewById<TextView>(R.id.mtu_text)?.text?.toString() == "1280" }
        assertEquals("netherlands", detail.findViewById<TextView>(R.id.interface_name_text).text.toString())
        assertTrue(detail.findViewById<ToggleSwitch>(R.id.tunnel_switch).isChecked)
        assertTrue(detail.findViewById<TextView>(R.id.endpoint_text).text.startsWith("127.0.0.1:"))

        // Edit swaps the detail for the config editor. After the MTU line is rewritten, Save must
        // update the model, the detail view and netherlands.conf in filesDir.
        shadowOf(activity).clickMenuItem(R.id.menu_action_edit)
        pump { detail.findViewById<EditText>(R.id.editor_config)?.text?.contains("MTU = 1280") == true }
        val editor = detail.findViewById<EditText>(R.id.editor_config)
        editor.setText(editor.text.toString().replace("MTU = 1280", "MTU = 1300"))
        shadowOf(activity).clickMenuItem(R.id.menu_action_save)
        pump { detail.findViewById<TextView>(R.id.mtu_text)?.text?.toString() == "1300" }
        assertEquals(1300, tunnel("netherlands")!!.config!!.interfaceSection.mtu)
        assertTrue("MTU = 1300" in File(app.filesDir, "netherlands.conf").readText())
    }

    /** The regions of the finished connection attempts, from the analytics stand-in's log. */
    private fun finished() = events().filter { "connection_finished" in it }
        .map { Regex("region=([^,}]*)").find(it)!!.groupValues[1] }

    /** Starts the main screen and waits until the server list is in. */
    private fun start(): TunnelListFragmentBinding {
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The cast fails the test at once if some other fragment holds this id.
        val fragment = screen.get().supportFragmentManager.findFragmentById(R.id.tunnel_list_fragment) as TunnelListFragment
        val b = androidx.databinding.DataBindingUtil.findBinding<TunnelListFragmentBinding>(fragment.requireView())!!
        // The power button becomes enabled only once the server list is in, so every test that
        // calls start() waits here. The status must then read disconnected.
        pump { b.powerButton.isEnabled }
        assertEquals(app.getString(R.string.status_disconnected), status(b))
        return b
    }

    /** Whether [parent] shows [word] as text (a content description does not count). */
    private fun shows(parent: View, word: Int) = ArrayList<View>()
        .also { parent.findViewsWithText(it, app.getString(word), View.FIND_VIEWS_WITH_TEXT) }.any { it.isShown }

    /**
     * The shown status text, which most waits in this class compare against a string resource.
     */
    private fun status(b: TunnelListFragmentBinding) = b.connectionStatus.text.toString()

    /**
     * Reads the repository synchronously on the test thread. It returns null when no tunnel has
     * this name, which is how a test shows that none was created.
     */
    private fun tunnel(name: String) =
        kotlinx.coroutines.runBlocking { app.tunnelManager.tunnelRepository.getTunnels() }.firstOrNull { it.name == name }

    /**
     * Messages logged under the analytics tag in the order they were logged; setUp cleared older
     * ones.
     */
    private fun events() = ShadowLog.getLogsForTag("AppMetrica").map { it.msg }

    /** Runs the main looper (and the clock by [step]) and serves VPN service starts until [condition]. */
    private fun pump(step: Duration = Duration.ZERO, condition: () -> Boolean) = pumpUntil(app, services, step, condition = condition)
}
