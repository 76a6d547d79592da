/*
 * Plain holder pairing a list activity with a name string and an AppRow; the fields are set once
 * and never changed.
 */
package app.ui;

import org.amnezia.awg.activity.SplitListActivity;

public final class SplitAppEntry {

    public final SplitListActivity activity;

    public final String name;

    public final AppRow row;

    public SplitAppEntry(SplitListActivity splitListActivity, String str, AppRow appRow) {
        this.activity = splitListActivity;
        this.name = str;
        this.row = appRow;
    }
}
