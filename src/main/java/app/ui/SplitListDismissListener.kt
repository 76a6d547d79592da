/*
 * When the picker dialog closes, an app recorded in the shared ref is added in a coroutine on the
 * activity's lifecycle scope. If nothing was picked, nothing happens.
 */
package app.ui

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import org.amnezia.awg.activity.SplitListActivity

class SplitListDismissListener(
	val selection: Ref.ObjectRef<Any?>,
	val activity: SplitListActivity,
) : DialogInterface.OnDismissListener {
	override fun onDismiss(dialog: DialogInterface?) {
		val picked = selection.element ?: return
		activity.lifecycleScope.launch { activity.addPickedApp(picked as InstalledApp) }
	}
}
