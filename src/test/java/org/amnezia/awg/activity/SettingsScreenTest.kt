/*
 * Exercises ProtocolSettingsActivity under Robolectric against the provider stub: the protocol
 * choice, the language switch, the show-protocol switch and the update check. setUp accepts the
 * disclosure, points ServerRepository at the stub and sets English through Localizer before
 * building the screen, so every test starts on the English settings screen. tearDown destroys it,
 * stops the stub and restores the default locale captured at construction. The update tests shape
 * the stub's answer by writing update.json into the stub's folder, tmp.root, and drive the about
 * dialog through checkForUpdate(). pump() waits on the main looper for toasts, dialogs or started
 * activities.
 */
package org.amnezia.awg.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import app.localization.Localizer
import app.rednomadvpn.client.R
import app.server.ServerRepository
import app.service.UpdateUtils
import app.stubserver.ProviderStubServer
import app.tunnel.DefaultBackendTest
import app.tunnel.VpnTunnelService
import com.google.android.material.materialswitch.MaterialSwitch
import connection.ConnectionManager
import connection.ProtocolMode
import java.io.File
import java.util.Locale
import org.amnezia.awg.Application
import org.amnezia.awg.pumpUntil
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.fragment.TunnelListFragment
import org.json.JSONObject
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** The settings screen against the provider stub on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DefaultBackendTest.SystemVpnBuilder::class])
class SettingsScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Lazy because the TemporaryFolder root exists only after the rule has run, and the stub needs
     * it as its folder.
     */
    private val stub by lazy { ProviderStubServer(File("stubs/server-data"), tmp.root) }
    /**
     * Captured when the test instance is built, before setUp changes the language, so tearDown can
     * put it back.
     */
    private val locale = Locale.getDefault()
    private lateinit var screen: ActivityController<ProtocolSettingsActivity>
    /**
     * Handed to pumpUntil for the VPN services it serves; tearDown destroys each one.
     */
    private val services = mutableListOf<org.robolectric.android.controller.ServiceController<VpnTunnelService>>()

    @Before
    fun setUp() {
        ShadowVpnService.setPrepareResult(null)
        app.getSharedPreferences("xvpn_onboarding", Context.MODE_PRIVATE).edit()
            .putBoolean("vpn_disclosure_accepted_v1", true).commit()
        ServerRepository.baseUrl = "http://127.0.0.1:${stub.start()}/"
        // Fixes English so that label assertions, and the language switch from en to ru, start
        // from a known state.
        Localizer.setLanguage(app, "en")
        // Built in setUp so every test begins on this screen. Tests that also need MainActivity
        // build it themselves and destroy it at their end.
        screen = Robolectric.buildActivity(ProtocolSettingsActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        screen.pause().stop().destroy()
        services.forEach { it.destroy() }
        stub.stop()
        ServerRepository.baseUrl = null
        Locale.setDefault(locale)
    }

    /**
     * Returns the view as whatever type the caller names; a wrong type fails only where the view
     * is used.
     */
    private fun <T : View> view(id: Int): T = screen.get().findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()

    @Test
    fun theProtocolPickIsStoredAndShown() {
        // The mode shown before any pick is AUTO.
        assertEquals(app.getString(R.string.protocol_auto), text(R.id.protocol_value))
        view<View>(R.id.protocol_row).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 2 of the picker is expected to be VLESS. The pick must be stored through
        // ConnectionManager and shown on the row at once.
        dialog.listView.performItemClick(null, 2, 2)
        assertEquals(ProtocolMode.VLESS, ConnectionManager.getMode(app))
        assertEquals(app.getString(R.string.protocol_vless), text(R.id.protocol_value))
    }

    @Test
    fun theLanguageSwitchRestartsIntoMainActivityInRussianWithTheProviderTexts() {
        assertEquals(app.getString(R.string.language_en), text(R.id.language_value))
        // With English current, the row switches straight to Russian.
        view<View>(R.id.language_row).performClick()
        var intent: Intent? = null
        // The intent is kept from inside the condition because nextStartedActivity removes it from
        // the queue, so a second read would give null.
        pump { shadowOf(screen.get()).nextStartedActivity?.also { intent = it } != null }
        assertEquals(MainActivity::class.java.name, intent!!.component!!.className)
        // The restart must clear the task and save the language in xvpn_language.json. A
        // MainActivity built from it must then use Russian resources for both the app name and its
        // locale.
        assertTrue(intent!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("ru", Localizer.language)
        assertTrue("\"ru\"" in File(app.filesDir, "xvpn_language.json").readText())
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        assertEquals("VPN-клиент", main.get().getString(R.string.app_name))
        assertEquals("ru", main.get().resources.configuration.locales[0].language)
        main.pause().stop().destroy()
    }

    @Test
    fun withShowProtocolOnTheMainScreenStatusNamesTheTransport() {
        val switch = view<MaterialSwitch>(R.id.show_protocol_switch)
        // The switch must stay visible while off, not only once checked.
        assertTrue(switch.drawn())
        // The row is clicked rather than the switch, so the row itself must toggle it.
        view<View>(R.id.show_protocol_row).performClick()
        assertTrue(switch.isChecked && switch.drawn())
        // AUTO would try VLESS first (VlessTest); this test is about the WireGuard label.
        connection.ConnectionManager.setProtocol(app, connection.ProtocolMode.WIREGUARD)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val fragment = main.get().supportFragmentManager.findFragmentById(R.id.tunnel_list_fragment) as TunnelListFragment
        val b = androidx.databinding.DataBindingUtil.findBinding<TunnelListFragmentBinding>(fragment.requireView())!!
        pump { b.powerButton.isEnabled }
        b.powerButton.performClick()
        // With the option on, the connected status gets a " · " suffix naming the transport. After
        // power off, the plain disconnected text must come back.
        val connected = app.getString(R.string.status_connected) + " · AWG"
        pump { b.connectionStatus.text.toString() == connected }
        b.powerButton.performClick()
        pump { b.connectionStatus.text.toString() == app.getString(R.string.status_disconnected) }
        main.pause().stop().destroy()
    }

    @Test
    fun anOfferedUpdateIsDownloadedHashCheckedAndHandedToTheInstaller() {
        // Lets the app request package installs, so the flow can go on to hand the APK to the
        // installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val offer = checkForUpdate()
        // This version line comes from the stub's default update info, since no update.json is
        // written here.
        assertEquals("Version 1.1 (228), 01.12.26", offer.findViewById<TextView>(R.id.update_dialog_version)!!.text.toString())
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var install: Intent? = null
        // The wait covers the download and the hash check, which end with the installer intent
        // being started.
        pump { shadowOf(screen.get()).nextStartedActivity?.also { install = it } != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The APK is expected to go out through the app's FileProvider authority, not as a plain
        // file path.
        assertEquals("app.rednomadvpn.client.fileprovider", install!!.data!!.authority)
        val apk = File(app.filesDir, "updates").listFiles()!!.single()
        // Takes the hash the stub offers and compares it with the one downloaded file in
        // filesDir/updates.
        val offered = JSONObject(ServerRepository.fetchUpdateInfo(app)!!).getString("sha256")
        assertEquals(offered, UpdateUtils.sha256Hex(apk))
    }

    @Test
    fun anApkWhoseHashDiffersIsDroppedWithAMessage() {
        // Overrides the stub's update info with a sha256 that the served APK does not have.
        File(tmp.root, "update.json").writeText(
            """{"versionCode": 228, "url": "{base}update/app.apk", "sha256": "${"0".repeat(64)}"}""",
        )
        checkForUpdate().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A mismatch must toast update_failed, start no installer and leave the updates folder
        // empty.
        pump { ShadowToast.getTextOfLatestToast() == app.getString(R.string.update_failed) }
        assertEquals(null, shadowOf(screen.get()).nextStartedActivity)
        assertEquals(0, File(app.filesDir, "updates").listFiles()!!.size)
    }

    @Test
    fun aForcedUpdateCannotBePutOff() {
        // With minVersionCode equal to versionCode, the offer is forced and its dialog must hide
        // the negative button.
        File(tmp.root, "update.json").writeText("""{"versionCode": 228, "minVersionCode": 228, "url": "{base}update/app.apk"}""")
        assertEquals(View.GONE, checkForUpdate().getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun withNoNewerReleaseTheCheckSaysSo() {
        // The test expects 227 to be no newer than the installed build, so the check toasts
        // update_latest and opens no further dialog.
        File(tmp.root, "update.json").writeText("""{"versionCode": 227, "url": "{base}update/app.apk"}""")
        view<View>(R.id.update_row).performClick()
        // Lets the click's posted work run so the about dialog is showing before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val about = ShadowDialog.getLatestDialog()
        about.findViewById<View>(R.id.about_check_update).performClick()
        pump { ShadowToast.getTextOfLatestToast() == app.getString(R.string.update_latest) }
        assertTrue(ShadowDialog.getLatestDialog() === about)
    }

    /** Whether the switch's thumb and track have a colour that shows in its present state. */
    private fun MaterialSwitch.drawn() = listOf(thumbTintList, trackTintList)
        .all { it != null && Color.alpha(it.getColorForState(drawableState, 0)) > 0 }

    /** Opens the about dialog, runs its update check and returns the dialog that offers the update. */
    private fun checkForUpdate(): AlertDialog {
        view<View>(R.id.update_row).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val about = ShadowDialog.getLatestDialog()
        about.findViewById<View>(R.id.about_check_update).performClick()
        // Waits until some dialog other than the about dialog is the latest; that dialog is the
        // offer. The cast fails the test if it is not an AlertDialog.
        pump { ShadowDialog.getLatestDialog() !== about }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** Runs the main looper and serves VPN service starts until [condition]. */
    private fun pump(condition: () -> Boolean) = pumpUntil(app, services, condition = condition)
}
