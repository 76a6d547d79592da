/*
 * Builds the About dialog: a fixed version line and a button that runs an update check, showing a
 * checking label and ignoring clicks until the check returns.
 */
package org.amnezia.awg.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.rednomadvpn.client.R
import app.update.UpdateUi
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch

/** The app's version, and a button that checks the provider for an update. */
class AboutDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val view = activity.layoutInflater.inflate(R.layout.dialog_about, null)
        view.findViewById<TextView>(R.id.about_version).text =
            activity.getString(R.string.update_version_line, "1.0", 227, "19.11.26")
        val check = view.findViewById<Button>(R.id.about_check_update)
        check.setOnClickListener {
            // Kept so the button gets its own text back once the check returns.
            val label = check.text
            check.isClickable = false
            check.setText(R.string.update_checking)
            // The activity's scope, so the check is tied to the activity rather than to this
            // dialog.
            activity.lifecycleScope.launch {
                UpdateUi.checkForUpdate(activity, false)
                check.text = label
                check.isClickable = true
            }
        }
        // A null listener: OK only closes the dialog.
        return MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.about_title)
            .setView(view)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
