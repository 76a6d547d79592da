/*
 * Static, Java-callable accessors that read and write a Configuration's colorMode field directly.
 */
package app.compat

import android.content.res.Configuration

/** Reads and writes [Configuration.colorMode]. */
object ColorModeHelper {
    @JvmStatic
    fun getColorMode(config: Configuration): Int = config.colorMode

    @JvmStatic
    fun setColorMode(config: Configuration, mode: Int) {
        config.colorMode = mode
    }
}
