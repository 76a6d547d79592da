package app.ui

import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.amnezia.awg.activity.SplitListActivity

/** The undo of a split-list delete: puts the entry back (restore, run off the main thread) and reloads the list. */
class UndoClickListener(private val activity: SplitListActivity, private val restore: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.lifecycleScope.launch {
            withContext(Dispatchers.IO) { restore() }
            SplitListActivity.markChanged(activity)
            activity.refreshList()
        }
    }
}
