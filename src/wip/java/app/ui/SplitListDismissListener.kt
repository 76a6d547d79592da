package app.ui

import android.content.DialogInterface
import app.coroutines.CoroutineLauncher
import app.tunnel.ui.AwgCoroutine
import kotlin.jvm.internal.Ref
import org.amnezia.awg.activity.SplitListActivity

class SplitListDismissListener(
	val selection: Ref.ObjectRef<Any?>,
	val activity: SplitListActivity,
) : DialogInterface.OnDismissListener {
	override fun onDismiss(dialog: DialogInterface?) {
		// A dismiss without a pick (back, outside tap) leaves selection null, so nothing is
		// launched.
		val picked = selection.element ?: return
		CoroutineLauncher.launch(androidx.lifecycle.q0_2.b(activity), null, AwgCoroutine(activity, picked, null, 14), 3)
	}
}
