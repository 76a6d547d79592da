/*
 * Drives the help screens under Robolectric: the FAQ list and its links, the feedback form (topic,
 * log option, send), the log viewer, and the licence list. Each activity is built with
 * buildActivity().setup(), and views found by id are clicked. Navigation is checked from the
 * Intent of the next started activity, and that target is built only where its own setup matters.
 * Some feedback work finishes off the main thread, so waitFor repeatedly idles the main looper
 * until the expected view state or Intent shows up.
 */
package org.amnezia.awg.activity

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.rednomadvpn.client.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpScreensTest {

    /** Runs main-looper work until [done] holds (the report is built on another thread). */
    private fun waitFor(done: () -> Boolean) {
        // The deadline is 10 s of wall-clock time. Idling the main looper lets results posted back
        // from the worker thread be applied, and the short sleep gives that thread time to run.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Each call removes and returns the next started activity Intent, or null when none is left.
     * Later calls therefore see only later launches.
     */
    private fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun faqListsSectionsExpandsATopicAndOpensPolicyAndFeedback() {
        val faq = Robolectric.buildActivity(FaqActivity::class.java).setup().get()
        val items = faq.findViewById<LinearLayout>(R.id.faq_items)
        // A flat list of 3 section headers and 17 topic rows, with a header as child 0.
        assertEquals(3 + 17, items.childCount)
        assertEquals("General", items.getChildAt(0).findViewById<TextView>(R.id.faq_section_title).text)
        // Child 1 is the first topic. Its answer starts hidden, and a click on the row shows it.
        val answer = items.getChildAt(1).findViewById<TextView>(R.id.faq_answer)
        assertEquals(View.GONE, answer.visibility)
        items.getChildAt(1).performClick()
        assertEquals(View.VISIBLE, answer.visibility)
        assertEquals(faq.getString(R.string.faq_a_enable), answer.text)

        faq.findViewById<View>(R.id.faq_policy_button).performClick()
        val policy = started(faq)!!
        assertEquals(PolicyActivity::class.java.name, policy.component!!.className)
        // Building the policy screen from the received Intent checks that it sets up with what the
        // FAQ passed.
        Robolectric.buildActivity(PolicyActivity::class.java, policy).setup()
        faq.findViewById<View>(R.id.faq_feedback_button).performClick()
        assertEquals(FeedbackActivity::class.java.name, started(faq)!!.component!!.className)
    }

    @Test
    fun feedbackCrashTicksLogsAndSendBuildsTheReportThenShowsDone() {
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        feedback.findViewById<TextInputEditText>(R.id.feedback_message).setText("It crashes on start")
        val topic = feedback.findViewById<MaterialAutoCompleteTextView>(R.id.feedback_type)
        // Calls the listener directly with position 2, the crash topic. Choosing it ticks the logs
        // checkbox.
        topic.onItemClickListener.onItemClick(null, null, 2, 2L) // "crash"
        assertTrue(feedback.findViewById<MaterialCheckBox>(R.id.feedback_logs).isChecked)

        // The report is built off the main thread. Once it is done, the form is hidden, the done
        // view shows, and cachedReport starts with the chosen kind.
        feedback.findViewById<View>(R.id.feedback_send).performClick()
        waitFor { feedback.findViewById<View>(R.id.feedback_done).visibility == View.VISIBLE }
        assertTrue(feedback.cachedReport!!.startsWith("kind: crash\n"))
        assertEquals(View.GONE, feedback.findViewById<View>(R.id.feedback_form).visibility)
    }

    @Test
    fun feedbackMiniLogOpensTheLogScreenWithTheReport() {
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        (feedback.findViewById<View>(R.id.feedback_logs).parent.parent as View).performClick()
        val logsView = feedback.findViewById<View>(R.id.feedback_logs_view)
        assertEquals(View.VISIBLE, logsView.visibility)
        logsView.performClick()
        var intent: Intent? = null
        // intent is assigned inside the lambda so the loop ends on the first launch, which only
        // comes after the report file is written.
        waitFor { intent = started(feedback); intent != null }
        assertEquals(FeedbackLogActivity::class.java.name, intent!!.component!!.className)
        // The "path" extra names a file holding the short report, starting with "kind: short".
        assertTrue(File(intent!!.getStringExtra("path")!!).readText().startsWith("kind: short\n"))
    }

    @Test
    fun blankMessageKeepsSendDisabled() {
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        val send = feedback.findViewById<View>(R.id.feedback_send)
        assertFalse(send.isEnabled)
        // Send stays disabled for a message of only spaces and newlines, so blanks do not count as
        // text.
        feedback.findViewById<TextInputEditText>(R.id.feedback_message).setText(" \n ")
        assertFalse(send.isEnabled)
    }

    @Test
    fun logScreenShowsTheFileAndCopiesIt() {
        val file = File.createTempFile("log", ".txt").apply { writeText("line one\nline two\n") }
        val intent = Intent().putExtra("path", file.path)
        val log = Robolectric.buildActivity(FeedbackLogActivity::class.java, intent).setup().get()
        assertEquals("line one\nline two\n", log.findViewById<TextView>(R.id.log_body).text.toString())
        // The size shows in whole kilobytes, so 18 bytes is "0 KB". Two newline-ended lines count
        // as 2, with no empty third line.
        assertEquals("0 KB, 2 lines", log.findViewById<TextView>(R.id.log_hint).text.toString())
        log.findViewById<View>(R.id.log_copy).performClick()
        // Copy puts the whole file text on the clipboard as its first item.
        val clip = log.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("line one\nline two\n", clip.getItemAt(0).text.toString())
    }

    @Test
    fun logScreenWithNoLogShowsItsEmptyState() {
        // With no "path" extra there is no log, so the empty state shows and the body and copy
        // button are hidden.
        val log = Robolectric.buildActivity(FeedbackLogActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, log.findViewById<View>(R.id.log_empty).visibility)
        assertEquals(View.GONE, log.findViewById<View>(R.id.log_body).visibility)
        assertEquals(View.GONE, log.findViewById<View>(R.id.log_copy).visibility)
    }

    @Test
    fun licenceRowOpensItsText() {
        val licenses = Robolectric.buildActivity(LicensesActivity::class.java).setup().get()
        val rows = licenses.findViewById<LinearLayout>(R.id.licenses_container)
        // Four licence rows. The third row, at index 2, opens LicenseTextActivity with its title
        // and full text.
        assertEquals(4, rows.childCount)
        rows.getChildAt(2).performClick()
        val intent = started(licenses)!!
        assertEquals(LicenseTextActivity::class.java.name, intent.component!!.className)
        val text = Robolectric.buildActivity(LicenseTextActivity::class.java, intent).setup().get()
        assertEquals("Mozilla Public License 2.0", text.findViewById<MaterialToolbar>(R.id.license_text_toolbar).title)
        val body = text.findViewById<TextView>(R.id.license_text_body).text.toString()
        assertTrue(body.startsWith("Mozilla Public License Version 2.0"))
    }
}
