/*
 * One listener instance serves one preference, with kind fixed when it is built. Any kind other
 * than 0 or 1 opens the log viewer. Every path, including the early return, reports the click as
 * handled.
 */
package app.ui

import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import app.rednomadvpn.client.R
import kotlinx.coroutines.launch
import org.amnezia.awg.activity.SettingsActivity

/** Click handler for the settings screen; [kind] selects update check, licenses dialog or log viewer. */
class SettingsClickListener(private val fragment: SettingsActivity.SettingsFragment, private val kind: Int) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        when (kind) {
            0 -> {
                val pref = fragment
                    .findPreference<Preference>("check_update") ?: return true
                pref.setSummary(fragment.getString(R.string.update_checking))
                // The summary shows the checking text before the coroutine starts; checkUpdate
                // runs in the fragment's lifecycle scope and gets the preference to update.
                fragment.lifecycleScope.launch { checkUpdate(fragment, pref) }
            }
            1 -> {
                // Any failure opening or reading the NOTICE asset yields an empty string, so the
                // dialog still opens, only blank.
                val notice = runCatching {
                    fragment.requireContext().assets.open("NOTICE")
                        .bufferedReader().use { bufferedReader -> bufferedReader.readText() }
                }.getOrDefault("")
                val tv = android.widget.TextView(fragment.requireContext()).apply {
                    // setPadding takes raw pixels, so this spacing does not scale with screen
                    // density.
                    setPadding(56, 40, 56, 40)
                    textSize = 12f
                    text = notice
                }
                // The text is wrapped in a ScrollView so a long notice can be scrolled; the OK
                // button only dismisses the dialog.
                com.google.android.material.dialog.MaterialAlertDialogBuilder(fragment.requireContext())
                    .setTitle(R.string.licenses_title)
                    .setView(android.widget.ScrollView(fragment.requireContext()).apply { addView(tv) })
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
            else -> {
                fragment.startActivity(android.content.Intent(fragment.requireContext(),
                    org.amnezia.awg.activity.LogViewerActivity::class.java))
            }
        }
        return true
    }
}
