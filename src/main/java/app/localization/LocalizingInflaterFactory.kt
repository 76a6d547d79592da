/*
 * Lets the wrapped Factory2, or else the plain Factory, build each view. It then reapplies every
 * resource-reference attribute that has a Localizer override as text, hint or content description.
 */
package app.localization

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

/**
 * Inflater factory that replaces text, title, hint and content description resources
 * with the [Localizer] overrides while a view is being inflated.
 */
class LocalizingInflaterFactory(
    val wrapped2: LayoutInflater.Factory2?,
    val wrapped: LayoutInflater.Factory?,
) : LayoutInflater.Factory2 {

    override fun onCreateView(
        parent: View?,
        name: String,
        context: Context,
        attrs: AttributeSet,
    ): View? {
        // If neither wrapped factory builds a view, returning null hands creation back to the
        // inflater, and that view gets no overrides.
        val view = wrapped2?.onCreateView(parent, name, context, attrs)
            ?: wrapped?.onCreateView(name, context, attrs)
            ?: return null
        for (i in 0 until attrs.attributeCount) {
            val resourceId = attrs.getAttributeResourceValue(i, 0)
            // Zero marks a value that is not a resource reference, so there is no entry name to
            // look up.
            if (resourceId == 0) continue
            val key = runCatching { context.resources.getResourceEntryName(resourceId) }.getOrNull() ?: continue
            val localized = Localizer.translate(key) ?: continue
            // "title" also sets a TextView's text; contentDescription is the only case applied to
            // views that are not TextViews.
            when (attrs.getAttributeName(i) ?: continue) {
                "text", "title" -> ((view as? TextView)?.setText(localized))
                "hint" -> (view as? TextView)?.hint = localized
                "contentDescription" -> view.contentDescription = localized
            }
        }
        return view
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? =
        onCreateView(null, name, context, attrs)
}
