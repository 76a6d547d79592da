/*
 * Wraps a base context so that getResources returns LocalizedResources built for the language in
 * Localizer.language.
 */
package app.context

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import app.localization.LocalizedResources
import app.localization.Localizer
import java.util.Locale

/** Base context whose resources serve the [Localizer] texts in its language. */
class AppContextWrapper(base: Context) : ContextWrapper(base) {
    /**
     * Built once, on first use, from a copy of the base configuration; later language changes do
     * not reach this wrapper.
     */
    private val localized by lazy {
        val cfg = Configuration(base.resources.configuration).apply {
            setLocale(Locale.forLanguageTag(Localizer.language))
        }
        LocalizedResources(base.createConfigurationContext(cfg).resources)
    }

    override fun getResources(): Resources = localized
}
