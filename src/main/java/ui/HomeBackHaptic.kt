package ui

import android.view.HapticFeedbackConstants
import com.google.android.material.appbar.MaterialToolbar

/** The toolbar's navigation icon gives a haptic tick, then runs [onBack]. */
fun MaterialToolbar.applyHomeBackHaptic(onBack: () -> Unit) {
    setNavigationOnClickListener {
        it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        onBack()
    }
}
