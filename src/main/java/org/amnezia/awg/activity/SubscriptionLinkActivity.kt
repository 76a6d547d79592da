/*
 * Lets the user type or scan a subscription code to link this device, and runs both inputs through
 * parseSubscriptionId. A scan result that parses is copied into the input field and clears its
 * error; one that does not opens an error dialog. The send button clears the field error and sets
 * it again when the typed text fails to parse. scanLauncher is registered as a property
 * initializer, before the activity starts, as registerForActivityResult requires.
 */
package org.amnezia.awg.activity

import android.os.Bundle
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import app.rednomadvpn.client.R

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import java.util.regex.Pattern

import kotlinx.coroutines.launch

import ui.applyHomeBackHaptic

/**
 * «Связать устройство с аккаунтом»: вводим короткий код или сканируем QR.
 */
class SubscriptionLinkActivity : LocalizedActivity() {

    val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        val parsed = parseSubscriptionId(result.contents.orEmpty())
        if (parsed == null) {
            DialogUtils.showError(this, R.string.sub_scan_invalid)
        } else {
            linkInput.setText(parsed)
            linkInputLayout.error = null
        }
    }

    lateinit var linkInput: TextInputEditText
    lateinit var linkInputLayout: TextInputLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_link)
        findViewById<MaterialToolbar>(R.id.link_toolbar).applyHomeBackHaptic { finish() }

        linkInput = findViewById(R.id.link_input)
        linkInputLayout = findViewById(R.id.link_input_layout)
        findViewById<TextView>(R.id.link_note).text =
            getString(R.string.sub_pair_note, 5)

        findViewById<MaterialButton>(R.id.link_scan).setOnClickListener {
            scanLauncher.launch(ScanOptions()
                .setPrompt(getString(R.string.sub_scan_prompt))
                .setBeepEnabled(false)
                .setCaptureActivity(ScanCaptureActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.link_send).setOnClickListener {
            // Сначала чистим предыдущую ошибку над полем.
            linkInputLayout.error = null
            val typedId = parseSubscriptionId(linkInput.text?.toString().orEmpty())
            if (typedId == null) {
                linkInputLayout.error = getString(R.string.sub_link_invalid)
            } else {
                // The provider adds this device to the subscription with that code, or knows no such code.
                lifecycleScope.launch {
                    if (SubscriptionCacheRepository.link(this@SubscriptionLinkActivity, typedId)) {
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        linkInputLayout.error = getString(R.string.sub_link_failed)
                    }
                }
            }
        }
    }

    companion object {
        const val NONE_VALUE = 0

        /**
         * Извлекает код подписки из ввода или QR-ссылки (параметр «i=»);
         * null, если код не подходит под формат.
         */
        @JvmStatic
        fun parseSubscriptionId(input: String): String? {
            val s = input.trim()
            if (s.isEmpty()) return null
            // Any input containing i= is treated as a link, and the value runs up to the next & or
            // #. For example, ?i=abc12345&x=1 yields abc12345.
            val extracted = if ("i=" in s) {
                // Параметр «i=<id>» берём независимо от хоста ссылки.
                s.substringAfter("i=").substringBefore("&").substringBefore("#").trim()
            } else null
            // Without i= the whole trimmed input is the candidate. With i= only the extracted part
            // is checked, so a bad i= value returns null even if the rest of the text would match.
            val id = extracted ?: s
            // Код: 8–64 символа [A-Za-z0-9_-].
            val pattern = Pattern.compile("^[A-Za-z0-9_-]{8,64}$")
            // matches() needs the whole string to fit, so abc1234 (7 characters) gives null and
            // abc12345 is returned as is.
            return id.takeIf { pattern.matcher(it).matches() }
        }
    }
}
