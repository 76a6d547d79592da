package app.ui;

import android.content.Intent;
import android.view.View;

import org.amnezia.awg.activity.SplitListActivity;
import org.amnezia.awg.activity.SplitTunnelActivity;

public final class SplitTunnelClickListener implements View.OnClickListener {

    public final SplitTunnelActivity activity;

    public final int mode;

    public SplitTunnelClickListener(SplitTunnelActivity splitTunnelActivity, int i) {
        this.mode = i;
        this.activity = splitTunnelActivity;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 closes the screen. Mode 1 opens SplitListActivity with kind "apps", and any other
        // mode opens it with "sites".
        int i = this.mode;
        SplitTunnelActivity splitTunnelActivity = this.activity;
        switch (i) {
            case 0:
                splitTunnelActivity.finish();
                return;
            case 1:
                // The "kind" strings must stay identical to the values SplitListActivity is given
                // elsewhere.
                splitTunnelActivity.startActivity(new Intent(splitTunnelActivity, SplitListActivity.class).putExtra("kind", "apps"));
                return;
            default:
                splitTunnelActivity.startActivity(new Intent(splitTunnelActivity, SplitListActivity.class).putExtra("kind", "sites"));
                return;
        }
    }
}
