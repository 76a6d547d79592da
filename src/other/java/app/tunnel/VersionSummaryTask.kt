/*
 * Updates a version preference's summary in two steps. It first shows a checking line with the
 * lowercased mode label and refreshes. It then runs updateTunnelStatus on the IO dispatcher and
 * shows the final line, falling back to an unknown line on any throwable.
 */
package app.tunnel

import android.content.Context
import app.common.StatsBarcodeTypeBadge
import app.display.EmojiFontHolder
import app.rednomadvpn.client.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.preference.VersionPreference

/**
 * Shows a "checking" summary on the preference, then replaces it with the resolved
 * version summary, or with the "unknown" summary if resolving it fails.
 */
suspend fun updateVersionSummary(preference: VersionPreference, context: Context) {
    // Strings come from the preference's own context, while display names use the caller's
    // context.
    val appContext = preference.context
    val statsToUse = StatsBarcodeTypeBadge.loadTunnelStats()
    val modeLabel = EmojiFontHolder.displayName(context, statsToUse).lowercase()

    preference.summaryButton = appContext.getString(R.string.version_summary_checking, modeLabel)
    preference.refresh()

    val summary = try {
        // The final line keeps the display name's original case; only the checking and unknown
        // lines lowercase it.
        val statusLine = EmojiFontHolder.displayName(context, statsToUse)
        val timestamp = withContext(Dispatchers.IO) {
            updateTunnelStatus(statsToUse)
        }
        appContext.getString(R.string.version_summary, statusLine, timestamp)
    } catch (_: Throwable) {
        appContext.getString(
            R.string.version_summary_unknown,
            EmojiFontHolder.displayName(context, statsToUse).lowercase()
        )
    }
    preference.summaryButton = summary
    preference.refresh()
}
