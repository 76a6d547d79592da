/*
 * Recomputes a flag on each observed property change and passes it to callback.b. The flag is true
 * while the activity is editing or its currentPath is non-empty, and false otherwise.
 */
package app.ui;

import androidx.databinding.Observable;

import b.x;

import org.amnezia.awg.activity.TvMainActivity;

public final class TvStateCallback extends Observable.OnPropertyChangedCallback {

    public final TvMainActivity activity;
    public final x callback;

    public TvStateCallback(x backCallback, TvMainActivity tvMainActivity) {
        this.callback = backCallback;
        this.activity = tvMainActivity;
    }

    @Override
    public final void onPropertyChanged(Observable observable, int i) {
        TvMainActivity tvMainActivity = this.activity;
        boolean z = false;
        if (tvMainActivity.isEditing.get()) {
            z = true;
        } else {
            String str = (String) tvMainActivity.currentPath.get();
            // A null or empty path counts as no path, so with editing off the flag stays false.
            if (str != null && str.length() > 0) {
                z = true;
            }
        }
        this.callback.b(z);
    }
}
