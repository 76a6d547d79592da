/*
 * Scroll listener that records any nonzero scroll movement and, when the scroll state next reports
 * 0, clears the flag and calls holder.onScrollSettled once.
 */
package ui.recyclerview;

import androidx.recyclerview.widget.RecyclerView;

import component.ComponentHolder;

/** Notifies the holder once scrolling comes to rest after the list has actually moved. */
public final class ScrollStateListener extends ScrollListenerBase {

    public final ComponentHolder holder;
    public boolean scrolled;

    public ScrollStateListener(ComponentHolder componentHolder) {
        this.holder = componentHolder;
        this.scrolled = false;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // State 0 is RecyclerView.SCROLL_STATE_IDLE; clearing the flag first means one stretch of
        // movement yields one callback, and an idle report without movement yields none.
        if (newState == 0 && this.scrolled) {
            this.scrolled = false;
            this.holder.onScrollSettled();
        }
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Calls where dx and dy are both 0 don't count as movement.
        if (dx == 0 && dy == 0) {
            return;
        }
        this.scrolled = true;
    }
}
