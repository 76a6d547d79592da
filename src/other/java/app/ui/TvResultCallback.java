/*
 * Result callback for the TV main screen whose mode selects the handling. Mode 0 opens a returned
 * Uri, and mode 1 acts on pendingTunnel once an activity result arrives. Any other mode saves
 * pendingFile when the Boolean result is true.
 */
package app.ui;

import android.net.Uri;

import androidx.lifecycle.q0_2;

import app.tunnel.ui.AwgCoroutine;
import app.tunnel.ui.ObservableTunnel;

import d.a_2;
import d.b_2;

import java.io.File;

import org.amnezia.awg.activity.TvMainActivity;

import u5.a0_2;

public final class TvResultCallback implements b_2 {

    public final TvMainActivity activity;
    public final int mode;

    public TvResultCallback(TvMainActivity tvMainActivity, int i) {
        this.mode = i;
        this.activity = tvMainActivity;
    }

    @Override
    public final void b(Object obj) {
        int i = this.mode;
        TvMainActivity tvMainActivity = this.activity;
        switch (i) {
            case 0:
                Uri uri = (Uri) obj;
                int i2 = TvMainActivity.FLAGS;
                // A null Uri starts nothing.
                if (uri != null) {
                    a0_2.m(q0_2.b(tvMainActivity), null, new OpenUriCoroutine(tvMainActivity, uri, null, 1), 3);
                    return;
                }
                return;
            case 1:
                a_2 activityResult = (a_2) obj;
                ObservableTunnel observableTunnel = tvMainActivity.pendingTunnel;
                if (observableTunnel != null) {
                    // The result's contents are not read; only a stored pendingTunnel decides
                    // whether the AwgCoroutine task is launched.
                    a0_2.m(q0_2.b(tvMainActivity), null, new AwgCoroutine(observableTunnel, tvMainActivity, null, 18), 3);
                }
                // pendingTunnel is cleared even when no task started, so a later result cannot act
                // on a stale tunnel.
                tvMainActivity.pendingTunnel = null;
                return;
            default:
                Boolean bool = (Boolean) obj;
                File file = tvMainActivity.pendingFile;
                if (bool.booleanValue() && file != null) {
                    tvMainActivity.saveFile(file);
                }
                // pendingFile is likewise cleared whether or not the save ran.
                tvMainActivity.pendingFile = null;
                return;
        }
    }
}
