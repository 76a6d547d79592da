/*
 * A settings entry whose title, summary, enabled flag and visibility follow a KernelModuleState.
 * It starts hidden in UNKNOWN, which shows an empty title and summary. applyState is the only
 * place the state changes, and it redraws the entry only on a real change. Construction and taps
 * throw IllegalStateException unless the context is a SettingsActivity.
 */
package org.amnezia.awg.preference

import android.content.Context
import android.util.AttributeSet
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import kotlinx.coroutines.launch
import org.amnezia.awg.activity.SettingsActivity
import app.tunnel.KernelModuleState

class KernelModuleEnablerPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {
    private var state = KernelModuleState.UNKNOWN

    init {
        isVisible = false
        (context as? SettingsActivity
            ?: throw IllegalStateException("Failed to resolve SettingsActivity")).lifecycleScope.launch {
        }
    }

    /**
     * isEnabled and isVisible are written only when they differ. notifyChanged makes the list
     * re-read the title and summary, which depend on state.
     */
    private fun applyState(newState: KernelModuleState) {
        if (state == newState) {
            return
        }
        state = newState
        if (isEnabled != state.disablesView) {
            isEnabled = state.disablesView
        }
        if (isVisible != state.enabled) {
            isVisible = state.enabled
        }
        notifyChanged()
    }

    override fun getSummary() = if (state == KernelModuleState.UNKNOWN) "" else context.getString(state.summaryRes)

    override fun getTitle() = if (state == KernelModuleState.UNKNOWN) "" else context.getString(state.titleRes)

    override fun onClick() {
        (context as? SettingsActivity
            ?: throw IllegalStateException("Failed to resolve SettingsActivity")).lifecycleScope.launch {
        }
    }
}
