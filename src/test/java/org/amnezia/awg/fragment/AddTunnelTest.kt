/*
 * Robolectric tests drive the tunnel-naming dialog and the add-tunnels sheet inside a bare
 * AppCompatActivity, then check the app's tunnel manager. Each test shows a fragment with a
 * committed transaction, works its views by setting text and clicking, then idles the main looper
 * until the effect shows. Tunnel repository reads and creates go through onMain, which runs them
 * on the tunnel manager's viewModelScope and polls until they finish. Configs are compared by
 * their toWgQuickString text.
 */
package org.amnezia.awg.fragment

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import app.config.TunnelConfig
import app.rednomadvpn.client.R
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.Application
import org.amnezia.awg.ApplicationTest.Companion.CONFIG
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Adding a tunnel: the naming dialog shown with scanned config text, and the add-tunnels sheet. */
@RunWith(RobolectricTestRunner::class)
class AddTunnelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own activity
     * with an empty fragment manager.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @Test
    fun aNameForScannedConfigTextCreatesTheTunnel() {
        val dialog = showNamingDialog(CONFIG)
        dialog.create("home")
        // Creation runs asynchronously, so the test waits for the dialog to close before it reads
        // the repository.
        waitFor { !dialog.isShowing }
        assertEquals(listOf("home"), tunnelNames())
        assertEquals(parse(CONFIG).toWgQuickString(), app.tunnelManager.configStore.load("home").toWgQuickString())
    }

    @Test
    fun anEmptyOrTakenNameShowsItsErrorAndCreatesNothing() {
        // A tunnel named "usa" is created first, so that the second name entered below collides
        // with it.
        onMain { app.tunnelManager.create("usa", parse(CONFIG)) }
        val dialog = showNamingDialog(CONFIG)
        dialog.create("")
        waitFor { dialog.nameError() != null }
        assertEquals("Bad tunnel name: ", dialog.nameError())
        dialog.create("usa")
        // The new error arrives asynchronously, and waiting for non-null would pass at once on the
        // old message, so the loop waits for the text to change instead.
        waitFor { dialog.nameError() != "Bad tunnel name: " }
        assertEquals("Tunnel usa exists already", dialog.nameError())
        assertTrue(dialog.isShowing)
        assertEquals(listOf("usa"), tunnelNames())
    }

    @Test
    fun aBadConfigShowsItsErrorAndCreatesNothing() {
        // The config text has no '=', so the parse error is already shown when the dialog appears,
        // before any click.
        val dialog = showNamingDialog("[Interface]\nPrivateKey")
        assertEquals("Invalid config: line 2: no '=' in 'PrivateKey'", dialog.nameError())
        dialog.create("home")
        // No tunnel is expected here, so a single idle that runs the posted main-thread work is
        // enough instead of waiting for a condition.
        idle()
        assertTrue(dialog.isShowing)
        assertEquals(emptyList<String>(), tunnelNames())
    }

    @Test
    fun theSheetScansWithACameraAndHidesTheQrOptionWithout() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val sheet = showSheet()
        sheet.requireView().findViewById<View>(R.id.create_from_qrcode).performClick()
        // The shadow records the started activity and its request instead of launching the zxing
        // CaptureActivity.
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, scan.intent.component?.className)
        // The scanned text goes to the naming dialog, which takes the sheet's place.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, CONFIG))
        idle()
        val naming = activity.supportFragmentManager.fragments.filterIsInstance<ConfigNamingDialogFragment>().single()
        assertEquals(parse(CONFIG).toWgQuickString(), naming.config?.toWgQuickString())
        assertFalse(sheet.isAdded)

        // The second half turns the camera feature off and shows a new sheet to check the QR
        // option there.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        val qrOption = showSheet().requireView().findViewById<View>(R.id.create_from_qrcode)
        assertEquals(View.GONE, qrOption.visibility)
        assertFalse(qrOption.isEnabled)
    }

    private fun showNamingDialog(configText: String): AlertDialog {
        val fragment = ConfigNamingDialogFragment().apply { arguments = bundleOf("config_text" to configText) }
        // commitNow makes the fragment and its dialog exist before requireDialog, and idle runs
        // the work it posted.
        activity.supportFragmentManager.beginTransaction().add(fragment, "naming").commitNow()
        idle()
        return fragment.requireDialog() as AlertDialog
    }

    private fun showSheet() = AddTunnelsSheet().also {
        activity.supportFragmentManager.beginTransaction().add(it, "sheet").commitNow()
        idle()
    }

    private fun AlertDialog.create(name: String) {
        findViewById<EditText>(R.id.tunnel_name_text)!!.setText(name)
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun AlertDialog.nameError() = findViewById<TextInputLayout>(R.id.tunnel_name_text_layout)!!.error?.toString()

    private fun tunnelNames() = onMain { app.tunnelManager.tunnelRepository.getTunnels().map { it.name } }

    private fun parse(text: String) = TunnelConfig.parse(text.byteInputStream())

    /** Runs [block] on the app's main-thread coroutines and waits for its result. */
    private fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
        // The async block is dispatched to the main thread, which only advances when the test
        // idles the looper, so waitFor polls until it completes. runBlocking then only takes the
        // finished result or rethrows its exception.
        val result = app.tunnelManager.viewModelScope.async(block = block)
        waitFor { result.isCompleted }
        return runBlocking { result.await() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(condition: () -> Boolean) {
        // The deadline is 10 seconds, after which check throws IllegalStateException with "timed
        // out".
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            // The short sleep lets work on other threads progress between idles.
            Thread.sleep(10)
        }
    }
}
