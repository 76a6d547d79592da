package app.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import org.amnezia.awg.Application

/** The app's settings store, created by [Application.onCreate]. */
object AppSettings {
    @JvmStatic
    fun dataStore(): DataStore<Preferences> = Application.instanceRef!!.get()!!.preferencesDataStore
}
