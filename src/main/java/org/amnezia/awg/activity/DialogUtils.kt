package org.amnezia.awg.activity

import android.app.Activity
import app.rednomadvpn.client.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Small dialogs the screens share. */
object DialogUtils {
    /** An error message with an OK button. */
    fun showError(activity: Activity, messageRes: Int) {
        MaterialAlertDialogBuilder(activity)
            .setMessage(messageRes)
            .setPositiveButton(R.string.sub_error_ok, null)
            .show()
    }
}
