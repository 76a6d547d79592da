package org.amnezia.awg.onboarding

import android.content.Context
import android.os.Bundle
import android.widget.Button
import app.rednomadvpn.client.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.amnezia.awg.activity.LocalizedActivity

/**
 * First-start screen: what the app does and the VPN disclosure. Accepting stores
 * `vpn_disclosure_accepted_v1` in the `xvpn_onboarding` preferences, which MainActivity checks.
 */
class OnboardingActivity : LocalizedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        findViewById<Button>(R.id.onboarding_accept).setOnClickListener {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(ACCEPTED_KEY, true).apply()
            finish()
        }
    }

    companion object {
        const val PREFS = "xvpn_onboarding"
        const val ACCEPTED_KEY = "vpn_disclosure_accepted_v1"

        /** Shows the privacy and VPN disclosure text again (from the settings screen). */
        fun showPrivacy(context: Context) {
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.onboarding_privacy_title)
                .setMessage(R.string.onboarding_disclosure)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
}
