/*
 * Tests split tunnelling through SplitListActivity, the settings sheet and parseSplitEntry,
 * checking the effect in what the VPN builder is given. startTunnel() brings one tunnel DOWN and
 * UP on IO coroutines while pump() keeps the main looper turning. It then returns the VpnConfig
 * the shadow builder recorded, so routes and disallowed apps can be inspected. Site and app lists
 * are read back from UserListStore, and the activities' rows are polled through pump(). The tunnel
 * field carries the tunnel between startTunnel() calls within one test, so later calls
 * re-establish the same tunnel with the current settings.
 */
package org.amnezia.awg.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.widget.ListView
import androidx.recyclerview.widget.ItemTouchHelper
import app.server.UserSite
import org.robolectric.util.ReflectionHelpers
import android.net.InetAddresses
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import app.config.TunnelConfig
import app.rednomadvpn.client.R
import app.server.ErrorResult
import app.server.OkResult
import app.server.ServerRepository
import app.server.UserListStore
import app.stubserver.ProviderStubServer
import app.tunnel.DefaultBackendTest
import app.tunnel.TunnelState
import app.tunnel.VpnTunnelService
import app.tunnel.parseSplitEntry
import app.tunnel.ui.ObservableTunnel
import com.android.internal.net.VpnConfig
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.amnezia.awg.Application
import org.amnezia.awg.ApplicationTest.Companion.CONFIG
import org.amnezia.awg.pumpUntil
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

/** Split tunnelling through its screens, against the provider stub, up to the next tunnel's routes. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DefaultBackendTest.SystemVpnBuilder::class])
class SplitTunnelTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val services = mutableListOf<ServiceController<VpnTunnelService>>()
    /**
     * Lazy because the TemporaryFolder root exists only once the rule has run.
     */
    private val stub by lazy { ProviderStubServer(File("stubs/server-data"), tmp.root) }

    @Before
    fun setUp() {
        // Set before any activity or tunnel asks the stub for the server's lists.
        ServerRepository.baseUrl = "http://127.0.0.1:${stub.start()}/"
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun tearDown() {
        // Destroys the VPN service controllers that pump served, so no service outlives the test.
        services.forEach { it.destroy() }
        stub.stop()
        ServerRepository.baseUrl = null
    }

    @Test
    fun addedSiteIsSavedAndLeftOutOfTheNextTunnelsRoutes() {
        // The kind extra picks which list the screen edits, here the sites.
        val sites = Robolectric.buildActivity(SplitListActivity::class.java, kind("sites")).setup().get()
        val dialog = openSiteDialog(sites)
        // A full URL is entered, and the preview must already show it reduced to its host address
        // before saving.
        dialog.findViewById<TextInputEditText>(R.id.split_site_input)!!.setText("https://203.0.113.7/login")
        assertEquals("Will add: 203.0.113.7", dialog.findViewById<android.widget.TextView>(R.id.split_site_preview)!!.text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Closing the dialog and adding the row both follow background work, so both are waited
        // for.
        pump { !dialog.isShowing && sites.rows.isNotEmpty() }

        // A single address is stored as a /32 prefix.
        assertEquals(listOf("203.0.113.7/32"), UserListStore.sitesStore.load(app).single().prefixes)
        assertEquals("203.0.113.7", sites.rows.single().title)
        val routes = startTunnel().routes
        // .7 is left out while its neighbour .6 is still routed, so the exclusion covers one
        // address and not a wider block.
        assertTrue(routes.none { it.matches(InetAddresses.parseNumericAddress("203.0.113.7")) })
        assertTrue(routes.any { it.matches(InetAddresses.parseNumericAddress("203.0.113.6")) })
    }

    @Test
    fun swipeDeletesASiteAndUndoPutsItBack() {
        UserListStore.sitesStore.save(app, arrayListOf(site("a"), site("b")))
        val sites = Robolectric.buildActivity(SplitListActivity::class.java, kind("sites")).setup().get()
        pump { sites.rows.size == 2 }
        // Lays the list out in a 1080 by 1920 frame so the RecyclerView creates view holders;
        // without a layout, findViewHolderForAdapterPosition returns null.
        sites.list.run { measure(0, 0); layout(0, 0, 1080, 1920) }
        // The swipe handler is the ItemTouchHelper at decoration 0. Its callback is a private
        // field, read reflectively so onSwiped can be called as a left swipe would.
        val swipe = ReflectionHelpers.getField<ItemTouchHelper.Callback>(sites.list.getItemDecorationAt(0), "mCallback")
        swipe.onSwiped(sites.list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        pump { sites.rows.size == 1 }
        // Deleting row 0 must remove "a" from the store at once, before any undo.
        assertEquals(listOf("b"), UserListStore.sitesStore.load(app).map { it.id })

        // The undo is the snackbar's action. Clicking it must restore "a" in its old place, ahead
        // of "b".
        pump { sites.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        sites.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        pump { sites.rows.size == 2 }
        assertEquals(listOf("a", "b"), UserListStore.sitesStore.load(app).map { it.id })
    }

    @Test
    fun pickedAppIsAddedAndLeftOutOfTheNextTunnel() {
        // Two launchable apps are installed, and only Notes gets picked.
        install("com.example.notes", "Notes")
        install("com.example.bank", "Bank") // on the server's list
        val apps = Robolectric.buildActivity(SplitListActivity::class.java, kind("apps")).setup().get()
        apps.findViewById<View>(R.id.split_add).performClick()
        pump { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // The search "no" must leave only Notes in the picker.
        dialog.findViewById<TextInputEditText>(R.id.app_search).setText("no")
        val choices = dialog.findViewById<ListView>(R.id.app_list)
        assertEquals(1, choices.adapter.count)
        choices.performItemClick(null, 0, 0)
        pump { apps.rows.size == 1 }

        assertEquals("com.example.notes" to "Notes", UserListStore.appsStore.load(app).single().let { it.pkg to it.label })
        // The tunnel must leave out both the server's Bank and the picked Notes.
        assertEquals(setOf("com.example.bank", "com.example.notes"), startTunnel().disallowedApplications.toSet())
    }

    @Test
    fun parseRules() {
        // Turns either result into one string, the error message or the label with its prefix
        // list, so each case is a single equality.
        fun parsed(entry: String) = when (val result = parseSplitEntry(entry)) {
            is ErrorResult -> result.message
            is OkResult -> "${result.label} ${result.prefixes}"
        }
        assertEquals("empty", parsed("https://"))
        assertEquals("prefix length out of range", parsed("10.0.0.0/33"))
        assertEquals("bad address", parsed("300.1.2.3/8"))
        assertEquals("unrecognised", parsed("not a site"))
        assertEquals("no addresses", parsed("nowhere.example")) // src/test/hosts knows only localhost
        assertEquals("203.0.113.7 [203.0.113.7/32]", parsed("203.0.113.7:443"))
        assertEquals("2001:db8::/32 [2001:db8::/32]", parsed("2001:db8::/32"))
        assertEquals("localhost [127.0.0.1/32]", parsed("http://localhost/path"))
    }

    @Test
    fun theModeChosenInTheSettingsSheetReachesTheRoutes() {
        // choose() reopens the sheet for each mode, clicks it and waits for the sheet to close
        // before the next tunnel is started.
        val settings = Robolectric.buildActivity(ProtocolSettingsActivity::class.java).setup().get()
        val served = InetAddresses.parseNumericAddress("198.51.100.1") // in the server's list
        fun sheet(): android.app.Dialog {
            settings.findViewById<View>(R.id.split_row).performClick()
            pump { ShadowDialog.getLatestDialog()?.isShowing == true }
            return ShadowDialog.getLatestDialog()
        }
        fun choose(id: Int) = sheet().run {
            findViewById<View>(id).performClick()
            pump { !isShowing }
        }
        choose(R.id.split_mode_off)
        // With split mode off, the server-listed address is routed through the tunnel. With it on,
        // the address is left out.
        assertTrue(startTunnel().routes.any { it.matches(served) })
        choose(R.id.split_mode_on)
        assertTrue(startTunnel().routes.none { it.matches(served) })

        // The own-lists row opens SplitTunnelActivity, and its apps row must open the list screen
        // with kind "apps".
        sheet().findViewById<View>(R.id.split_own_lists_row).performClick()
        val own = shadowOf(settings).nextStartedActivity
        val split = Robolectric.buildActivity(SplitTunnelActivity::class.java, own).setup().get()
        split.findViewById<View>(R.id.split_apps_row).performClick()
        assertEquals("apps", shadowOf(split).nextStartedActivity.getStringExtra("kind"))
    }

    /**
     * id[0].code % 200 keeps the last octet below 200: "a" has code 97 and gives 192.0.2.97.
     */
    private fun site(id: String) = UserSite(id, "$id.example", "", listOf("192.0.2.${id[0].code % 200}/32"))

    /** Installs a launchable app. */
    private fun install(pkg: String, label: String) {
        // nonLocalizedLabel gives the app its label without any resources.
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        // The launcher resolve info makes the package appear as a launchable app, in addition to
        // being installed.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = info } },
        )
    }

    /**
     * The intent carries the kind extra that decides which list SplitListActivity edits.
     */
    private fun kind(kind: String) = Intent(app, SplitListActivity::class.java).putExtra("kind", kind)

    private fun openSiteDialog(activity: SplitListActivity): AlertDialog {
        activity.findViewById<View>(R.id.split_add).performClick()
        // Lets the click's posted work run so the dialog is showing. The cast fails the test if it
        // is not an AlertDialog.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Set by the first startTunnel() of a test. JUnit builds a new instance for each test, so it
     * starts as null every time.
     */
    private var tunnel: ObservableTunnel? = null

    /** Brings a tunnel with AllowedIPs 0.0.0.0/0 (down and) up as the app does; gives what the VPN builder was given. */
    private fun startTunnel(): VpnConfig {
        // Cleared so that the config read at the end is the one this bring-up established, not an
        // earlier call's.
        DefaultBackendTest.SystemVpnBuilder.established = null
        // Runs on IO so the test thread can keep pumping the main looper while the tunnel manager
        // works. The first call creates "nl" from CONFIG; later calls take the existing tunnel
        // DOWN first.
        val created = GlobalScope.async(Dispatchers.IO) {
            tunnel?.apply { setState(TunnelState.DOWN) } ?: app.tunnelManager.create("nl", TunnelConfig.parse(CONFIG.byteInputStream()))
        }
        pump { created.isCompleted }
        tunnel = created.getCompleted()
        // Setting UP makes the backend establish the VPN, which leaves its config in the shadow
        // builder. The !! below fails the test if none was established.
        val up = GlobalScope.async(Dispatchers.IO) { created.getCompleted().setState(TunnelState.UP) }
        pump { up.isCompleted }
        return DefaultBackendTest.SystemVpnBuilder.established!!
    }

    /** Runs the main looper and serves VPN service starts until [condition]. */
    private fun pump(condition: () -> Boolean) = pumpUntil(app, services, timeoutMs = 20_000, condition = condition)
}
