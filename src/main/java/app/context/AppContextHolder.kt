package app.context

import android.content.Context

/** The application context, for code that has none at hand. Filled by [ContextInitializer]. */
object AppContextHolder {
    private lateinit var context: Context

    @JvmStatic
    fun getContext(): Context = context

    internal fun set(value: Context) {
        context = value
    }
}
