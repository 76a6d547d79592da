/*
 * Reads and writes one Boolean setting in the holder's DataStore, and uses a default when the key
 * is unset.
 */
package app.tunnel

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import app.storage.DataStoreHolder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * first() takes a single snapshot and returns, so later changes are not followed.
 */
suspend fun DataStoreHolder.loadSetting(key: Preferences.Key<Boolean>, default: Boolean): Boolean =
    dataStore.data.map { it[key] ?: default }.first()

suspend fun DataStoreHolder.saveSetting(key: Preferences.Key<Boolean>, value: Boolean) {
    dataStore.edit { it[key] = value }
}
