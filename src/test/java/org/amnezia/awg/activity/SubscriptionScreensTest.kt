/*
 * Tests the subscription screens against the provider stub, whose per-test state folder holds the
 * billing data. subscribe() writes subscriptions/<sid>.properties with this device's hwid listed
 * first, so each test decides the plan, expiry and devices before opening a screen. The screens
 * load in the background, so waitFor() alternates idling the main looper with short real-time
 * sleeps until a view reaches the wanted state. tearDown stops the stub, clears the base URL and
 * clears SubscriptionCacheRepository, so no cached account carries into the next test.
 */
package org.amnezia.awg.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import app.rednomadvpn.client.R
import app.server.ServerRepository
import app.stubserver.ProviderStubServer
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.camera.CameraSettings
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import kotlinx.coroutines.job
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

/** The subscription screens against the provider stub; a subscription exists only where a test writes one. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionScreensTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A fresh folder from tmp for each test, made in startStub, so every test starts with no
     * subscriptions.
     */
    private lateinit var state: File
    private lateinit var stub: ProviderStubServer
    /**
     * The subscription id each test writes, and expects back on screens, in the QR code and in the
     * cached account.
     */
    private val sid = "Ab12cd34Ef"
    /**
     * Unix seconds a year ahead. now/1000 plus 365 × 86400 = 31,536,000 s, and the L keeps the
     * product a Long.
     */
    private val inAYear = System.currentTimeMillis() / 1000 + 365 * 86400L

    @Before
    fun startStub() {
        state = tmp.newFolder()
        stub = ProviderStubServer(File("stubs/server-data"), state)
        // The URL must be in place before any screen loads, since each screen loads as soon as it
        // is set up.
        ServerRepository.baseUrl = "http://127.0.0.1:${stub.start()}/"
    }

    @After
    fun tearDown() {
        stub.stop()
        ServerRepository.baseUrl = null
        // Clears the account cached by a load or link, which would otherwise leak into later
        // tests.
        SubscriptionCacheRepository.clear()
    }

    /** Billing state of the stub: the subscription [sid] on [plan], with this device and [others]. */
    private fun subscribe(plan: String, expires: Long, vararg others: String) {
        // This device is listed first and named "This phone". For example, subscribe("year", t,
        // "tablet") writes devices=<hwid>,tablet and name.tablet=Phone tablet.
        val me = SubscriptionCacheRepository.hwid(context)
        File(state, "subscriptions").mkdirs()
        File(state, "subscriptions/$sid.properties").writeText(
            "plan=$plan\nexpires=$expires\ndevices=${listOf(me, *others).joinToString(",")}\nname.$me=This phone\n" +
                others.joinToString("") { "name.$it=Phone $it\n" },
        )
    }

    /**
     * Uses a 10 s deadline in wall time. Each pass runs pending main-looper tasks, then sleeps 5
     * ms so background calls to the stub can progress.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun statusIsShownAndPullToRefreshReloadsIt() {
        // A year plan shared with one other device, "tablet".
        subscribe("year", inAYear, "tablet")
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        // sub_real becomes visible once the first load has landed.
        waitFor { screen.findViewById<View>(R.id.sub_real).visibility == View.VISIBLE }
        // onCreate and onResume each load; both are done before the pull, so neither lands after it.
        waitFor { screen.lifecycleScope.coroutineContext.job.children.none() }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.sub_skeleton).visibility)
        assertEquals("Year", text(screen, R.id.sub_state_name))
        assertEquals("Active", text(screen, R.id.sub_state_badge))
        assertEquals("No limit", text(screen, R.id.sub_limit_speed))
        assertEquals(sid, text(screen, R.id.sub_id_value))

        // The provider moves the subscription to the free plan; a pull shows it.
        subscribe("free", inAYear)
        val swipe = screen.findViewById<SwipeRefreshLayout>(R.id.sub_refresh)
        // The refresh is driven by calling the layout's private listener, the one a pull gesture
        // calls.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The new plan shows after the refresh, and the free plan comes with a 10 Mbit/s limit.
        waitFor { text(screen, R.id.sub_state_name) == "Free" }
        assertEquals("10 Mbit/s", text(screen, R.id.sub_limit_speed))

        // The renew row must open ConfigAddDialogActivity marked NEW_FROM_RENEW, and the id row
        // must open the code screen.
        screen.findViewById<View>(R.id.sub_renew_row).performClick()
        val renew = shadowOf(screen).nextStartedActivity
        assertEquals(ConfigAddDialogActivity::class.java.name, renew.component!!.className)
        assertEquals(ConfigAddDialogActivity.NEW_FROM_RENEW, renew.getStringExtra(ConfigAddDialogActivity.EXTRA_NEW_FROM))
        screen.findViewById<View>(R.id.sub_id_row).performClick()
        assertEquals(SubscriptionCodeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun statusLoadFailureShowsTheErrorAndKeepsWhatWasShown() {
        // No subscription file exists yet, so the screen must show sub_need_unlocked and keep its
        // skeleton.
        val none = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        waitFor { none.findViewById<View>(R.id.sub_error).visibility == View.VISIBLE }
        assertEquals(none.getString(R.string.sub_need_unlocked), text(none, R.id.sub_error))
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.sub_skeleton).visibility)

        subscribe("month", inAYear)
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        waitFor { text(screen, R.id.sub_state_name) == "Month" }
        // Once a good load has shown Month, stopping the stub makes the forced refresh fail. The
        // error must appear while the earlier content stays on screen.
        stub.stop()
        screen.refresh(force = true)
        waitFor { screen.findViewById<View>(R.id.sub_error).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.sub_real).visibility)
        assertEquals("Month", text(screen, R.id.sub_state_name))
    }

    @Test
    fun codeScreenShowsTheCodeAndItsQr() {
        subscribe("month", inAYear)
        val screen = Robolectric.buildActivity(SubscriptionCodeActivity::class.java).setup().get()
        waitFor { text(screen, R.id.code_value).isNotEmpty() }
        assertEquals(sid, text(screen, R.id.code_value))
        // The QR image is decoded back, and it must hold the same id as the text.
        val qr = (screen.findViewById<ImageView>(R.id.code_qr).drawable as BitmapDrawable).bitmap
        assertEquals(sid, decode(qr))
    }

    @Test
    fun devicesAreListedWithTheirCountAndARowOpensItsInfo() {
        subscribe("year", inAYear, "tablet")
        val status = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        // The status screen must show one device block for this subscription, and clicking it
        // opens the device list.
        waitFor { status.findViewById<android.view.ViewGroup>(R.id.sub_device_blocks).childCount == 1 }
        status.findViewById<android.view.ViewGroup>(R.id.sub_device_blocks).getChildAt(0).performClick()
        val open = shadowOf(status).nextStartedActivity
        assertEquals(SubscriptionDevicesActivity::class.java.name, open.component!!.className)

        val screen = Robolectric.buildActivity(SubscriptionDevicesActivity::class.java, open).setup().get()
        val list = screen.findViewById<android.widget.LinearLayout>(R.id.devices_list)
        // Two rows are expected, this device first and then tablet, under a count of 2.
        waitFor { list.childCount == 2 }
        assertEquals("Devices on this subscription: 2", text(screen, R.id.devices_intro))
        val rows = (0 until 2).map { texts(list.getChildAt(it)) }
        assertEquals("This phone", rows[0][0])
        assertTrue(rows[0][1], rows[0][1].startsWith("This device  ·  Active  ·  paid until "))
        assertEquals("Phone tablet", rows[1][0])

        list.getChildAt(1).performClick()
        val info = Robolectric.buildActivity(SubscriptionDeviceInfoActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        assertEquals("Phone tablet", info.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.device_info_toolbar).title)
        // The device key has 32 characters, and the tablet's row subtitle must end with "key " and
        // the key's first six characters in upper case.
        assertEquals(32, text(info, R.id.device_info_key).length)
        assertTrue(rows[1][1].endsWith("key " + text(info, R.id.device_info_key).substring(0, 6).uppercase()))
    }

    @Test
    fun linkByCodeOrScannedQrJoinsTheSubscription() {
        // Written by hand without this device's hwid, so only the link step can add it.
        File(state, "subscriptions").mkdirs()
        File(state, "subscriptions/$sid.properties").writeText("plan=month\nexpires=$inAYear\ndevices=laptop\n")
        val renew = Intent(context, ConfigAddDialogActivity::class.java)
            .putExtra(ConfigAddDialogActivity.EXTRA_NEW_FROM, ConfigAddDialogActivity.NEW_FROM_RENEW)
        val dialog = Robolectric.buildActivity(ConfigAddDialogActivity::class.java, renew).setup().get()
        dialog.findViewById<View>(R.id.config_add_link).performClick()
        // Opened from the intent the dialog's link button started, as a real navigation would be.
        val screen = Robolectric.buildActivity(SubscriptionLinkActivity::class.java, shadowOf(dialog).nextStartedActivity).setup().get()

        // A scan goes through the app's capture screen; its result fills the field.
        screen.findViewById<View>(R.id.link_scan).performClick()
        val scan = shadowOf(screen).nextStartedActivityForResult
        assertEquals(ScanCaptureActivity::class.java.name, scan.intent.component!!.className)
        // Only created, not started; that is enough to check that the preview asks for continuous
        // focus.
        val capture = Robolectric.buildActivity(ScanCaptureActivity::class.java, scan.intent).create().get()
        val preview = capture.findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner).barcodeView
        assertEquals(CameraSettings.FocusMode.CONTINUOUS, preview.cameraSettings.focusMode)
        // The scanned value is a whole URL, and the field must receive only the id taken from its
        // i parameter.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "https://example.invalid/link?i=$sid&x=1"))
        assertEquals(sid, screen.findViewById<TextInputEditText>(R.id.link_input).text.toString())

        // Sending must finish the screen with RESULT_OK, add this device's hwid to the stub's
        // file, and cache an account that holds the sid.
        screen.findViewById<View>(R.id.link_send).performClick()
        waitFor { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(File(state, "subscriptions/$sid.properties").readText().contains(SubscriptionCacheRepository.hwid(context)))
        assertEquals(sid, kotlinx.coroutines.runBlocking { SubscriptionCacheRepository.getAccount(context) }!!.sid)
    }

    @Test
    fun wrongLinkCodeShowsItsError() {
        val screen = Robolectric.buildActivity(SubscriptionLinkActivity::class.java).setup().get()
        val input = screen.findViewById<TextInputEditText>(R.id.link_input)
        val layout = screen.findViewById<TextInputLayout>(R.id.link_input_layout)
        // "short" is rejected on the spot, so its error is checked without waiting.
        input.setText("short")
        screen.findViewById<View>(R.id.link_send).performClick()
        assertEquals(screen.getString(R.string.sub_link_invalid), layout.error)

        // An id the stub does not know passes the local check but fails at the stub. The error
        // arrives later, and the screen must stay open.
        input.setText("Unknown1234")
        screen.findViewById<View>(R.id.link_send).performClick()
        waitFor { layout.error == screen.getString(R.string.sub_link_failed) }
        assertTrue(!screen.isFinishing)
    }

    @Test
    fun plansAreListedFromTheStubAndACardOpensItsInfo() {
        val renew = Intent(context, ConfigAddDialogActivity::class.java)
            .putExtra(ConfigAddDialogActivity.EXTRA_NEW_FROM, ConfigAddDialogActivity.NEW_FROM_RENEW)
        val dialog = Robolectric.buildActivity(ConfigAddDialogActivity::class.java, renew).setup().get()
        dialog.findViewById<View>(R.id.config_add_plans).performClick()
        // The plans screen is opened from the intent the dialog's plans button started.
        val screen = Robolectric.buildActivity(SubscriptionPlansActivity::class.java, shadowOf(dialog).nextStartedActivity).setup().get()
        val list = screen.findViewById<android.view.ViewGroup>(R.id.plans_list)
        // The cards fill from the stub in the background; each is compared as the texts of its
        // TextViews in order.
        waitFor { texts(list).isNotEmpty() }
        assertEquals(
            listOf(
                listOf("Free", "10 Mbit/s, 5 GB a month", "Free"),
                listOf("Month", "No limits, billed monthly", "$4.99 / month"),
                listOf("Year", "No limits, billed yearly", "$35.99 / year", "Save 40%"),
            ),
            (0 until list.childCount).map { texts(list.getChildAt(it)) },
        )
        // Card 2 is the year plan, and it must pass "year" as the plan id to its info screen.
        list.getChildAt(2).performClick()
        val open = shadowOf(screen).nextStartedActivity
        assertEquals("year", open.getStringExtra(SubscriptionInfoActivity.EXTRA_PLAN_ID))
        val info = Robolectric.buildActivity(SubscriptionInfoActivity::class.java, open).setup().get()
        assertEquals("Year", info.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.plan_info_toolbar).title)
        assertEquals("$35.99 / year", text(info, R.id.plan_info_price))
    }

    /** The texts of the TextViews under view, in order. */
    private fun texts(view: View): List<String> =
        if (view is TextView) listOf(view.text.toString())
        else if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else emptyList()

    /**
     * Copies the bitmap's pixels row by row, with a stride of the width, into one array, then
     * wraps them as a luminance source and binarizes them. It decodes the result as a QR code; if
     * no code can be found, the reader throws and the test fails.
     */
    private fun decode(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }
}
