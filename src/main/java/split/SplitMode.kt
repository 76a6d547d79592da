package split

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.settings.AppSettings
import kotlinx.coroutines.flow.first

/** The split modes the mode sheet offers; the choice is kept in the settings store. */
enum class SplitMode {
    /** Everything goes through the tunnel. */
    OFF,

    /** The server's lists and the user's own sites and apps bypass the tunnel. */
    ON;

    companion object {
        private val key = stringPreferencesKey("split_mode")

        suspend fun read(): SplitMode =
            AppSettings.dataStore().data.first()[key]?.let { name -> values().firstOrNull { it.name == name } } ?: ON

        suspend fun store(mode: SplitMode) {
            AppSettings.dataStore().edit { it[key] = mode.name }
            SplitTunnelConfig.mode = mode
        }
    }
}
