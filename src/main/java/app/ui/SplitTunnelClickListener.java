/*
 * Click handler for the split-tunnel screen whose mode picks the action: 0 closes the activity, 1
 * opens SplitListActivity with kind apps, and any other value opens it with kind sites.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import org.amnezia.awg.activity.SplitListActivity;
import org.amnezia.awg.activity.SplitTunnelActivity;

public final class SplitTunnelClickListener implements View.OnClickListener {

    public final SplitTunnelActivity activity;

    public final int mode;

    public SplitTunnelClickListener(SplitTunnelActivity splitTunnelActivity, int mode) {
        this.mode = mode;
        this.activity = splitTunnelActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.activity.finish();
                return;
            case 1:
                this.activity.startActivity(new Intent(this.activity, SplitListActivity.class).putExtra("kind", "apps"));
                return;
            // Every mode besides 0 and 1, including negative values, lands here.
            default:
                this.activity.startActivity(new Intent(this.activity, SplitListActivity.class).putExtra("kind", "sites"));
                return;
        }
    }
}
