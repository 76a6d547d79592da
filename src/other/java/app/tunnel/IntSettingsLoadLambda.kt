/*
 * Reads and writes one integer setting in the holder's DataStore, and uses a default when the key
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
suspend fun DataStoreHolder.loadIntSetting(key: Preferences.Key<Int>, default: Int): Int =
    dataStore.data.map { it[key] ?: default }.first()

suspend fun DataStoreHolder.saveIntSetting(key: Preferences.Key<Int>, value: Int) {
    dataStore.edit { it[key] = value }
}
