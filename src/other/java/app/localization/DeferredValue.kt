/*
 * Bundles several deferred computations in one () -> Any? class: kind picks the branch, and arg is
 * cast to the type that branch expects. A wrong arg type therefore throws ClassCastException only
 * when invoke runs, not at construction.
 */
package app.localization

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import app.rednomadvpn.client.R
import java.io.File
import java.util.Locale
import org.amnezia.awg.Application
import org.amnezia.awg.activity.LocalizedActivity
import org.amnezia.awg.activity.SplitListActivity

/**
 * A single [Function0] whose result is selected by [kind].
 */
class DeferredValue(val kind: Int, val arg: Any?) : () -> Any? {

    override fun invoke(): Any? = when (kind) {
        0 -> {
            val base = arg as Context
            // This copies the context's configuration with its locale set to Localizer.language,
            // which stays "en" until Localizer.load resolves the chosen language. The resulting
            // Resources are wrapped so that string lookups also see overrides.
            val cfg = Configuration(base.resources.configuration).apply {
                setLocale(Locale.forLanguageTag(Localizer.language))
            }
            LocalizedResources(base.createConfigurationContext(cfg).resources)
        }
        1 -> {
            val activity = arg as ComponentActivity
            activity.reportFullyDrawn()
            null
        }
        2 -> arg
        3 -> {
            // DataStore file of the "settings" preferences
            val app = arg as Application
            val fileName = "settings.preferences_pb"
            // Resolves to filesDir/datastore/settings.preferences_pb; only the File object is
            // built, and nothing is read or created.
            File(app.applicationContext.applicationContext.filesDir, "datastore/$fileName")
        }
        4 -> LocalizedActivity.initLazy(arg as LocalizedActivity)
        else -> {
            val screen = arg as SplitListActivity
            val drawable = ContextCompat.getDrawable(screen, R.drawable.ic_app_placeholder)
            drawable ?: ColorDrawable(Color.TRANSPARENT)
        }
    }
}
