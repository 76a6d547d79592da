package app.localization

import android.content.res.Resources
import java.util.Locale

/**
 * Resources wrapper that serves the [Localizer] overrides for string lookups.
 */
class LocalizedResources(val base: Resources) : Resources(
    base.assets,
    base.displayMetrics,
    base.configuration,
) {
    // These keys always come from the bundled resources.
    val bundledOnlyKeys = setOf(
        "version_title",
        "version_summary",
        "version_summary_checking",
        "version_summary_unknown",
        "update_check_summary",
        "update_checking",
    )

    override fun getString(id: Int): String {
        val key = runCatching { base.getResourceEntryName(id) }.getOrNull()
            ?: return base.getString(id)
        // These keys never take overrides.
        if (key in bundledOnlyKeys) return base.getString(id)
        return Localizer.translate(key) ?: base.getString(id)
    }

    // getText() (setText(int), attribute initialization) is routed through getString()
    // so that those lookups are localized too.
    override fun getText(id: Int): CharSequence = getString(id)

    override fun getString(id: Int, vararg formatArgs: Any?): String {
        val key = runCatching { base.getResourceEntryName(id) }.getOrNull()
            ?: return base.getString(id, *formatArgs)
        if (key in bundledOnlyKeys) return base.getString(id, *formatArgs)
        val localized = Localizer.translate(key)
            ?: return base.getString(id, *formatArgs)
        // The override is the format string: "%1$d servers" with 3 gives "3 servers"; specifiers
        // that do not match the arguments throw.
        return String.format(Locale.getDefault(), localized, *formatArgs)
    }
}
