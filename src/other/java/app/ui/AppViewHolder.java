/*
 * View holder keeping its item view and a visible flag that starts as true.
 */
package app.ui;

import android.view.View;

import ui.recyclerview.w0_2;

public final class AppViewHolder extends w0_2 {
    public final View view;

    public AppViewHolder(View view) {
        super(view);
        this.view = view;
        this.visible = true;
    }

    public boolean visible;
}
