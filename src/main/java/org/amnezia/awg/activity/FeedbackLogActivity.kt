/*
 * Shows a text file named by the "path" intent extra, together with a size and line-count hint and
 * a button that copies the text to the clipboard. When there is nothing to show, an empty-state
 * view appears instead.
 */
package org.amnezia.awg.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.rednomadvpn.client.R
import com.google.android.material.appbar.MaterialToolbar
import java.io.File
import ui.applyHomeBackHaptic

class FeedbackLogActivity : LocalizedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_log)

        findViewById<MaterialToolbar>(R.id.log_toolbar).applyHomeBackHaptic { finish() }

        val path = intent.getStringExtra("path").orEmpty()
        // A missing extra gives an empty path. Any read failure, such as a missing file, yields
        // empty text and so the empty state.
        val text = runCatching { File(path).readText() }.getOrDefault("")

        val body = findViewById<TextView>(R.id.log_body)
        val emptyHint = findViewById<View>(R.id.log_empty)
        val copyButton = findViewById<View>(R.id.log_copy)
        val hint = findViewById<TextView>(R.id.log_hint)

        // Whitespace-only content counts as empty too. The early return leaves the copy button
        // without a listener.
        if (text.isBlank()) {
            body.visibility = View.GONE
            copyButton.visibility = View.GONE
            hint.visibility = View.GONE
            emptyHint.visibility = View.VISIBLE
            return
        }

        body.text = text
        // Size is in whole kilobytes of the UTF-8 bytes, rounded down: 2,500 bytes shows 2, and
        // anything under 1,024 bytes shows 0.
        val sizeKb = text.toByteArray(Charsets.UTF_8).size / 1024
        // This counts newline characters, so text without a trailing newline reports one fewer
        // than its visible lines.
        val lines = text.count { it == '\n' }
        hint.text = getString(R.string.feedback_log_size, sizeKb, lines)

        copyButton.setOnClickListener {
            getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("log", text))
        }
    }
}
