/*
 * A settings entry with a fixed version in its title. Its summary comes from version, which
 * nothing here assigns, so it stays null and no summary is shown. A tap opens the project web page
 * in a viewer.
 */
package org.amnezia.awg.preference

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import app.rednomadvpn.client.R
import kotlinx.coroutines.launch
import org.amnezia.awg.activity.SettingsActivity
import app.core.ErrorMessages

class VersionPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {
    private var version: String? = null

    /**
     * Construction throws IllegalStateException unless the context is a SettingsActivity.
     */
    init {
        (context as? SettingsActivity
            ?: throw IllegalStateException("Failed to resolve SettingsActivity")).lifecycleScope.launch {
        }
    }

    override fun getSummary(): CharSequence? = version

    override fun getTitle() =
        context.getString(R.string.version_title, "1.0")

    override fun onClick() {
        val ctx: Context = context
        val sourceCodeUrl = "https://amnezia.org/"
        // If no activity can view the URL, startActivity throws, and the error is shown as a short
        // toast instead of crashing.
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(sourceCodeUrl)))
        } catch (e: Throwable) {
            Toast.makeText(ctx, ErrorMessages.get(e), Toast.LENGTH_SHORT).show()
        }
    }
}
