/*
 * Shows the split-tunnel screen from activity_split_tunnel and gives its toolbar navigation
 * button, apps row and sites row each their own SplitTunnelClickListener. Each listener is built
 * with this activity and the code 0, 1 or 2, and the listener tells the three taps apart by that
 * code.
 */
package org.amnezia.awg.activity

import android.os.Bundle
import android.view.View
import app.rednomadvpn.client.R
import app.ui.SplitTunnelClickListener
import com.google.android.material.appbar.MaterialToolbar

/** The user's own split lists: close, "apps" and "sites" (each opens [SplitListActivity]). */
class SplitTunnelActivity : LocalizedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_split_tunnel)
        findViewById<MaterialToolbar>(R.id.split_tunnel_toolbar).setNavigationOnClickListener(SplitTunnelClickListener(this, 0))
        findViewById<View>(R.id.split_apps_row).setOnClickListener(SplitTunnelClickListener(this, 1))
        findViewById<View>(R.id.split_sites_row).setOnClickListener(SplitTunnelClickListener(this, 2))
    }
}
