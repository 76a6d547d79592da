/*
 * Mutable state for one pass of filling a list with item views. next() hands out the view for
 * currentPosition and moves on: from the recycler, stepping by itemDirection, when scrapList is
 * null, or else from scrapList, where updatePositionFromScrap then moves currentPosition to the
 * nearest remaining scrapped item.
 */
package ui.recyclerview;

import android.view.View;

import java.util.List;

public final class FillState {

    public boolean recycleEnabled;
    public int availableSpace;
    public int layoutOffset;
    /**
     * Position of the next view to hand out; -1 after the scrap search finds nothing ahead.
     */
    public int currentPosition;
    /**
     * Its sign sets the walk: positive moves toward higher positions and negative toward lower, in
     * both next() and the scrap search.
     */
    public int itemDirection;
    public int layoutDirection;
    public int scrollOffset;
    public int extraSpace;
    public int reservedSpace;
    public int lastScrollDelta;
    /**
     * When non-null, next() reads only from this list and never from the recycler.
     */
    public List scrapList;
    public boolean unbounded;

    /**
     * Sets the current position to the nearest scrapped item at or ahead of it in the
     * item direction, ignoring the given view; -1 when there is none.
     */
    public final void updatePositionFromScrap(View ignored) {
        int size = this.scrapList.size();
        // Starting at Integer.MAX_VALUE lets the first candidate at any distance win.
        int bestDistance = Integer.MAX_VALUE;
        View closest = null;
        for (int index = 0; index < size; index++) {
            View candidate = ((BaseViewHolder) this.scrapList.get(index)).itemView;
            StorageVolumeInfo layoutParams = (StorageVolumeInfo) candidate.getLayoutParams();
            // Removed items and the ignored view are never chosen.
            if (candidate != ignored && !layoutParams.viewHolder.isRemoved()) {
                // Distance is signed by itemDirection, so only items at or beyond the current
                // position in travel order count; e.g. current 5, direction -1 and item 3 give 2,
                // while item 7 gives -2 and is skipped.
                int distance = (layoutParams.viewHolder.getPosition() - this.currentPosition) * this.itemDirection;
                if (distance >= 0 && distance < bestDistance) {
                    closest = candidate;
                    // A distance of 0 cannot be beaten, so the scan stops without updating
                    // bestDistance.
                    if (distance == 0) {
                        break;
                    }
                    bestDistance = distance;
                }
            }
        }
        if (closest == null) {
            this.currentPosition = -1;
        } else {
            this.currentPosition = ((StorageVolumeInfo) closest.getLayoutParams()).viewHolder.getPosition();
        }
    }

    /** Returns the next view, taken from the scrap list when there is one, else from the recycler. */
    public final View next(ViewRecycler recycler) {
        List list = this.scrapList;
        if (list == null) {
            View itemView = recycler.obtainViewHolder(this.currentPosition, Long.MAX_VALUE).itemView;
            // Advancing before returning sets up the following call, e.g. from 4 to 5 when
            // itemDirection is 1.
            this.currentPosition += this.itemDirection;
            return itemView;
        }
        int size = list.size();
        for (int index = 0; index < size; index++) {
            View view = ((BaseViewHolder) this.scrapList.get(index)).itemView;
            StorageVolumeInfo layoutParams = (StorageVolumeInfo) view.getLayoutParams();
            if (!layoutParams.viewHolder.isRemoved() && this.currentPosition == layoutParams.viewHolder.getPosition()) {
                // The returned view itself is passed as ignored, so currentPosition moves on to
                // another scrapped item instead of staying on this one.
                updatePositionFromScrap(view);
                return view;
            }
        }
        // Reached when no scrapped, non-removed item has currentPosition.
        return null;
    }
}
