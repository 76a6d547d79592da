package sheet

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.amnezia.awg.fragment.AddTunnelsSheet

/**
 * Watches the add-tunnels sheet's behavior: a sheet dragged down from expanded to collapsed is
 * dismissed rather than left half open.
 */
class SheetCallback(
    @Suppress("UNUSED_PARAMETER") kind: Int, // AddTunnelsSheet passes 2, the only kind there is
    private val sheet: AddTunnelsSheet,
) : BottomSheetBehavior.BottomSheetCallback() {
    override fun onStateChanged(bottomSheet: View, newState: Int) {
        if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
            sheet.dismiss()
        }
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
    }
}
