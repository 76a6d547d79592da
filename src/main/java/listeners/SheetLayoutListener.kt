package listeners

import android.view.View
import android.view.ViewTreeObserver
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.amnezia.awg.fragment.AddTunnelsSheet

/**
 * Runs once, when the sheet's content is first laid out: opens the sheet fully, hands its behavior
 * to [AddTunnelsSheet.behavior] and attaches the sheet's callback to it.
 */
class SheetLayoutListener(
    private val view: View,
    private val sheet: AddTunnelsSheet,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val dialog = sheet.dialog as? BottomSheetDialog ?: return
        val behavior = dialog.behavior
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.addBottomSheetCallback(sheet.sheetCallback)
        sheet.behavior = behavior
    }
}
