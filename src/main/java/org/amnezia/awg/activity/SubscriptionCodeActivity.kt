/*
 * Shows the account's subscription code as text and as a QR image. onCreate binds the views, then
 * a lifecycle coroutine loads the account from SubscriptionCacheRepository and, on the main
 * thread, either fills in the code text and a bitmap from SidQrBitmap or, when there is no account
 * or code, replaces the content with the locked-account note.
 */
package org.amnezia.awg.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import app.rednomadvpn.client.R

import com.google.android.material.appbar.MaterialToolbar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ui.applyHomeBackHaptic

/**
 * «Код подписки»: QR-код и короткий код текстом.
 */
class SubscriptionCodeActivity : LocalizedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_code)

        findViewById<MaterialToolbar>(R.id.code_toolbar).applyHomeBackHaptic { finish() }

        val qrImage = findViewById<ImageView>(R.id.code_qr)
        val codeValue = findViewById<TextView>(R.id.code_value)
        val codeTextRow = findViewById<View>(R.id.code_text_row)
        val noteText = findViewById<TextView>(R.id.code_note)
        val orText = findViewById<TextView>(R.id.code_or)

        lifecycleScope.launch {
            val acc = SubscriptionCacheRepository.getAccount(this@SubscriptionCodeActivity)
            // A missing account and a missing sid both become an empty string, which is handled as
            // "no code".
            val sid = acc?.sid.orEmpty()
            withContext(Dispatchers.Main) {
                if (acc == null || sid.isEmpty()) {
                    noteText.text = getString(R.string.sub_need_unlocked)
                    qrImage.visibility = View.GONE
                    codeTextRow.visibility = View.GONE
                    orText.visibility = View.GONE
                    // Returning here leaves only the note visible; the code text row, the QR image
                    // and the separator text are hidden.
                    return@withContext
                }

                codeValue.text = sid
                val bmp = SidQrBitmap.bitmap(sid, 480)
                // A null bitmap hides only the image, so the text code stays visible.
                if (bmp != null) {
                    qrImage.setImageBitmap(bmp)
                } else {
                    qrImage.visibility = View.GONE
                }
            }
        }
    }

    companion object {
        const val NONE_VALUE = 0
    }
}
