package app.context

import android.content.Context
import app.localization.Localizer

/** Runs before the application's base context is attached: the holder and the string overrides. */
object ContextInitializer {
    @JvmStatic
    fun init(context: Context) {
        AppContextHolder.set(context)
        Localizer.load(context)
    }
}
