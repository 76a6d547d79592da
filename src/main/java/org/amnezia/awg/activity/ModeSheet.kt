/*
 * Builds a bottom sheet with a radio button for each mode in buttons, checks the stored mode and
 * then shows the sheet. A click on a mode stores it in the background and closes the sheet. The
 * own-lists row opens the split-tunnel screen instead.
 */
package org.amnezia.awg.activity

import android.content.Intent
import android.view.View
import android.widget.RadioButton
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.rednomadvpn.client.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.launch
import split.SplitMode

/** The split-mode sheet of the settings screen: the modes the tunnel applies, and the user's own lists. */
object ModeSheet {
    private val buttons = mapOf(SplitMode.OFF to R.id.split_mode_off, SplitMode.ON to R.id.split_mode_on)

    fun show(activity: ComponentActivity) {
        val sheet = BottomSheetDialog(activity)
        val view = activity.layoutInflater.inflate(R.layout.sheet_split_mode, null)
        sheet.setContentView(view)
        // The sheet is shown from inside this coroutine, so it appears only after SplitMode.read()
        // returns and the check marks are set.
        activity.lifecycleScope.launch {
            val current = SplitMode.read()
            buttons.forEach { (mode, id) ->
                view.findViewById<RadioButton>(id).apply {
                    isChecked = mode == current
                    setOnClickListener {
                        // The store is launched on its own coroutine, so the sheet closes without
                        // waiting for the write to finish.
                        activity.lifecycleScope.launch { SplitMode.store(mode) }
                        sheet.dismiss()
                    }
                }
            }
            sheet.show()
        }
        view.findViewById<View>(R.id.split_own_lists_row).setOnClickListener {
            activity.startActivity(Intent(activity, SplitTunnelActivity::class.java))
            sheet.dismiss()
        }
    }
}
