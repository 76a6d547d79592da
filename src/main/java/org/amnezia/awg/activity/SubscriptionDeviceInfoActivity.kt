/*
 * Fills the device screen from the launching intent: the EXTRA_NAME extra becomes the toolbar
 * title and the EXTRA_KEY extra the key text, so a caller must put both under these keys before
 * starting it.
 */
package org.amnezia.awg.activity

import android.os.Bundle
import android.widget.TextView
import app.rednomadvpn.client.R
import com.google.android.material.appbar.MaterialToolbar
import ui.applyHomeBackHaptic

/** One device of the subscription: its name and its key. */
class SubscriptionDeviceInfoActivity : LocalizedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_device_info)
        val toolbar = findViewById<MaterialToolbar>(R.id.device_info_toolbar)
        toolbar.applyHomeBackHaptic { finish() }
        // Without a name the title from the layout stays; a missing key shows as empty text.
        intent.getStringExtra(EXTRA_NAME)?.let { toolbar.title = it }
        findViewById<TextView>(R.id.device_info_key).text = intent.getStringExtra(EXTRA_KEY).orEmpty()
    }

    companion object {
        const val EXTRA_KEY = "key"
        const val EXTRA_NAME = "name"
    }
}
