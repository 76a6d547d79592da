/*
 * Deletes one split-list entry off the main thread, then returns to the caller's context to edit
 * the activity's rows in place. If the stored position no longer fits the list, it reloads the
 * list instead. A snackbar's undo button gets the action object that the delete returned.
 */
package app.ui

import android.view.View
import app.rednomadvpn.client.R
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Removes a split-list entry in the background, updates the list and offers undo. */
class SplitDeleteCoroutine(
    private val activity: org.amnezia.awg.activity.SplitListActivity,
    private val position: Int,
    private val label: String,
    private val id: String,
) {
    /**
     * The rows reference is read before suspending, and views are touched after the IO step, so
     * the caller's context must allow UI work; SplitSwipeCallback launches this in the activity's
     * lifecycleScope.
     */
    suspend fun invoke() {
        val rows = activity.rows
        val action = withContext(Dispatchers.IO) {
            org.amnezia.awg.activity.SplitListActivity.deleteEntry(activity, id)
        }
        // The activity may have closed while the delete ran, and then nothing is touched.
        if (activity.isFinishing || activity.isDestroyed) return
        // With a null result, no snackbar is shown and the list is reloaded.
        if (action == null) { activity.refreshList(); return }
        org.amnezia.awg.activity.SplitListActivity.markChanged(activity)
        // The position was read at swipe time; if the list shrank meanwhile (position 5 with 5
        // rows), it is out of range and a full refresh replaces the in-place removal.
        if (position in rows.indices) {
            rows.removeAt(position)
            activity.adapter?.notifyItemRemoved(position)
            activity.empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        } else activity.refreshList()
        Snackbar.make(activity.list,
            activity.getString(R.string.split_deleted, label), Snackbar.LENGTH_LONG)
            .setAction(R.string.split_undo, UndoClickListener(activity, action))
            .show()
    }
}
