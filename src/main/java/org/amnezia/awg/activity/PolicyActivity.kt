/*
 * Shows the privacy policy layout with a toolbar whose home action finishes the screen. The screen
 * keeps no state and loads nothing itself.
 */
package org.amnezia.awg.activity

import android.os.Bundle
import app.rednomadvpn.client.R
import com.google.android.material.appbar.MaterialToolbar
import ui.applyHomeBackHaptic

/** The privacy policy text (the layout shows it). */
class PolicyActivity : LocalizedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)
        findViewById<MaterialToolbar>(R.id.policy_toolbar).applyHomeBackHaptic { finish() }
    }
}
