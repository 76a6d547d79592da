/*
 * Lets the user swipe a split-list row left to delete it, painting a strip with an icon and label
 * behind the row while it moves. Whether a row can be swiped, and what a finished swipe deletes,
 * both come from the activity's rows list at the holder's binding-adapter position. A finished
 * swipe hands the row's position, title and localId to SplitDeleteCoroutine in the activity's
 * lifecycle scope.
 */
package app.ui

import android.graphics.Canvas
import android.view.View
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.rednomadvpn.client.R
import kotlinx.coroutines.launch

class SplitSwipeCallback(
    private val activity: org.amnezia.awg.activity.SplitListActivity,
    private val backgroundPaint: android.graphics.Paint,
    private val iconInset: Int,
    private val iconSize: Int,
    private val icon: android.graphics.drawable.Drawable?,
    private val textPaint: android.graphics.Paint,
    private val text: String,
    private val textGap: Int,
) : ItemTouchHelper.Callback() {
    /**
     * A missing row or one with a null localId gets no flags, so it cannot be swiped.
     */
    override fun getMovementFlags(recyclerView: androidx.recyclerview.widget.RecyclerView, viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder): Int {
        val position = viewHolder.bindingAdapterPosition
        val allow = activity.rows.getOrNull(position)?.localId != null
        val swipeFlags = if (allow) ItemTouchHelper.LEFT else 0
        // Same flags for the idle and the swipe state; no drag.
        return swipeFlags shl 8 or swipeFlags
    }

    /**
     * Dragging is never enabled, so reordering is always refused.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false

    /**
     * Position and row are re-read here; if either no longer resolves, the swipe ends without a
     * delete.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val position = viewHolder.bindingAdapterPosition
        val row = activity.rows.getOrNull(position) ?: return
        val id = row.localId ?: return
        activity.lifecycleScope.launch { SplitDeleteCoroutine(activity, position, row.title, id).invoke() }
    }

    /**
     * The default draw is not called, so this method applies the translation and the raised
     * elevation itself.
     */
    override fun onChildDraw(canvas: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val itemView: View = viewHolder.itemView
        if (dX < 0f) {
            // Left edge of the exposed strip: with a right of 1000 and a dX of -300, the strip
            // spans 700 to 1000.
            val right: Float = itemView.right + dX
            canvas.drawRect(right, itemView.top.toFloat(), itemView.right.toFloat(),
                itemView.bottom.toFloat(), backgroundPaint)
            val iconRight: Int = itemView.right - iconInset
            val iconLeft: Int = iconRight - iconSize
            // The icon appears only once the strip is wider than iconInset plus iconSize, so it
            // never lies under the moving row.
            if (iconLeft > right) {
                // Centres the icon vertically: a height of 120 and an iconSize of 48 give an
                // offset of 36.
                val iconTop: Int = itemView.top + (itemView.height - iconSize) / 2
                icon?.setBounds(iconLeft, iconTop, iconRight, iconTop + iconSize)
                icon?.draw(canvas)
                // The text's left x, the start given to drawText.
                val textLeft: Float = iconLeft - textGap - textPaint.measureText(text)
                // The text sits left of the icon only when the strip also fits it; subtracting
                // half of descent plus ascent puts the text's vertical middle at the row's centre.
                if (textLeft > right)
                    canvas.drawText(text, textLeft, itemView.top + itemView.height / 2f -
                        (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
            }
        }
        if (isCurrentlyActive) {
            // The tag shows the elevation was already raised, so the row is lifted once per swipe;
            // the original value is kept under the id that ItemTouchHelper's clearView reads to
            // restore it.
            if (itemView.getTag(R.id.item_touch_helper_previous_elevation) == null) {
                val originalElevation = ViewCompat.getElevation(itemView)
                var maxElevation = 0f
                // Finds the highest elevation among the other visible children, so the swiped row
                // is drawn one unit above all of them.
                for (i in 0 until recyclerView.childCount) {
                    val child: View = recyclerView.getChildAt(i)
                    if (child === itemView) continue
                    val childElevation = ViewCompat.getElevation(child)
                    if (childElevation > maxElevation) maxElevation = childElevation
                }
                ViewCompat.setElevation(itemView, maxElevation + 1f)
                itemView.setTag(R.id.item_touch_helper_previous_elevation, originalElevation)
            }
        }
        // dX is negative for a left swipe, moving the row left to uncover the strip.
        itemView.translationX = dX
        itemView.translationY = dY
    }
}
