/*
 * Shows one plan picked by the id in the EXTRA_PLAN_ID extra: SubPlan.forId resolves it, and the
 * plan's string resources fill the toolbar title, description and price.
 */
package org.amnezia.awg.activity

import android.os.Bundle
import android.widget.TextView
import app.rednomadvpn.client.R
import com.google.android.material.appbar.MaterialToolbar
import plans.SubPlan
import ui.applyHomeBackHaptic

/** One plan: its name, description and price. */
class SubscriptionInfoActivity : LocalizedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_info)
        val toolbar = findViewById<MaterialToolbar>(R.id.plan_info_toolbar)
        toolbar.applyHomeBackHaptic { finish() }
        // A missing extra becomes an empty id, and any id that forId doesn't resolve finishes the
        // screen before a view is filled.
        val plan = SubPlan.forId(intent.getStringExtra(EXTRA_PLAN_ID).orEmpty()) ?: return finish()
        toolbar.title = getString(plan.nameResId)
        findViewById<TextView>(R.id.plan_info_desc).setText(plan.descResId)
        findViewById<TextView>(R.id.plan_info_price).setText(plan.priceResId)
    }

    companion object {
        const val EXTRA_PLAN_ID = "plan_id"
    }
}
