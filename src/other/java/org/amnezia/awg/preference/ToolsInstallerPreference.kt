/*
 * A settings entry whose summary and enabled flag follow a ToolsInstallerState, starting at
 * INITIAL. A tap moves it to WORKING and then launches work on the settings activity's lifecycle
 * scope. Both attach and click throw IllegalStateException unless the context is a
 * SettingsActivity.
 */
package org.amnezia.awg.preference

import android.content.Context
import android.util.AttributeSet
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import app.rednomadvpn.client.R
import kotlinx.coroutines.launch
import org.amnezia.awg.activity.SettingsActivity
import app.tunnel.ToolsInstallerState

class ToolsInstallerPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {
    private var state = ToolsInstallerState.INITIAL

    /**
     * Setting the current state again does nothing. Otherwise the enabled flag is synced to the
     * state, and notifyChanged redraws the summary.
     */
    private fun setState(newState: ToolsInstallerState) {
        if (state == newState) {
            return
        }
        state = newState
        if (isEnabled != state.disablesView) {
            isEnabled = state.disablesView
        }
        notifyChanged()
    }

    override fun getSummary() = context.getString(state.summaryRes)

    override fun getTitle() = context.getString(R.string.tools_installer_title)

    override fun onAttached() {
        super.onAttached()
        val ctx = context
        (ctx as? SettingsActivity
            ?: throw IllegalStateException("Failed to resolve SettingsActivity")).lifecycleScope.launch {
        }
    }

    override fun onClick() {
        setState(ToolsInstallerState.WORKING)
        val ctx = context
        (ctx as? SettingsActivity
            ?: throw IllegalStateException("Failed to resolve SettingsActivity")).lifecycleScope.launch {
        }
    }
}
