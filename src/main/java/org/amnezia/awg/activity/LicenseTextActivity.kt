/*
 * Displays a license text read from an app asset. The toolbar title and the asset path both come
 * from intent extras set by the licenses list.
 */
package org.amnezia.awg.activity

import android.os.Bundle
import android.widget.TextView
import app.rednomadvpn.client.R
import com.google.android.material.appbar.MaterialToolbar
import ui.applyHomeBackHaptic

class LicenseTextActivity : LocalizedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license_text)

        val title = intent.getStringExtra("title").orEmpty()
        val toolbar = findViewById<MaterialToolbar>(R.id.license_text_toolbar)
        // A blank or missing title keeps the title set in the layout.
        if (title.isNotBlank()) toolbar.title = title
        toolbar.applyHomeBackHaptic { finish() }

        val assetName = intent.getStringExtra("asset").orEmpty()
        // use closes the reader even if reading throws. A missing or bad asset name gives an empty
        // body rather than a crash.
        val text = runCatching {
            assets.open(assetName).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrDefault("")

        findViewById<TextView>(R.id.license_text_body).text = text
    }

}
