/*
 * Chooses between renewal and device-adding from the intent extra and shows only the buttons for
 * that case. Each visible button opens its screen and then closes this one. Any extra value other
 * than the new-device one counts as renewal, including a missing extra.
 */
package org.amnezia.awg.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.rednomadvpn.client.R

/**
 * Where a subscription is bought or a device added: renewal offers the plans and linking by code;
 * a new device is added by showing it this account's code.
 */
class ConfigAddDialogActivity : LocalizedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config_add)
        // A missing extra reads as null, which is not NEW_FROM_NEW_DEVICE, so the screen opens in
        // renewal mode.
        val renew = intent.getStringExtra(EXTRA_NEW_FROM) != NEW_FROM_NEW_DEVICE
        findViewById<TextView>(R.id.config_add_title).setText(if (renew) R.string.sub_renew else R.string.sub_add_device)
        show(R.id.config_add_plans, renew) { Intent(this, SubscriptionPlansActivity::class.java) }
        show(R.id.config_add_link, renew) { Intent(this, SubscriptionLinkActivity::class.java) }
        show(R.id.config_add_code, !renew) { Intent(this, SubscriptionCodeActivity::class.java) }
        findViewById<View>(R.id.config_add_close).setOnClickListener { finish() }
    }

    /**
     * The target intent is built only when the button is clicked, and this screen finishes right
     * after starting it.
     */
    private fun show(id: Int, visible: Boolean, target: () -> Intent) {
        val button = findViewById<View>(id)
        button.visibility = if (visible) View.VISIBLE else View.GONE
        button.setOnClickListener { startActivity(target()); finish() }
    }

    companion object {
        const val EXTRA_NEW_FROM = "new_from"
        const val NEW_FROM_RENEW = "renew"
        const val NEW_FROM_NEW_DEVICE = "new_device"
    }
}
