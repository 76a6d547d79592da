package app.ui

import android.view.View
import android.widget.AdapterView
import androidx.appcompat.app.AlertDialog
import app.rednomadvpn.client.R
import kotlin.jvm.internal.Ref
import org.amnezia.awg.activity.SplitListActivity

class AppListItemClickListener(
	val items: ArrayList<InstalledApp>,
	val servedPackages: Set<String>,
	val activity: SplitListActivity,
	val selection: Ref.ObjectRef<Any?>,
	val dialog: AlertDialog,
) :
	AdapterView.OnItemClickListener {
	override fun onItemClick(parent: AdapterView<*>?, v: View?, which: Int, id: Long) {
		// A position outside items does nothing.
		val app = items.getOrNull(which) ?: return
		// Already served by the server: tell the user and keep the dialog open.
		if (app.packageName in servedPackages) {
			android.widget.Toast.makeText(
				activity, activity.getString(R.string.app_already_served, app.label),
				android.widget.Toast.LENGTH_SHORT
			).show()
			return
		}
		// Record the pick; the real add happens in onDismiss once the dialog is gone.
		selection.element = app
		// Dismissing triggers onDismiss, which reads selection.element.
		dialog.dismiss()
	}
}
