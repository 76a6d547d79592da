package app.tunnel

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Emits the stored value for [key], or [default] when it is unset. */
class IntegerMapFlow(
    private val downstream: FlowCollector<Int>,
    private val key: Preferences.Key<Int>,
    private val default: Int,
) : FlowCollector<Preferences> {
    /**
     * Each snapshot emits exactly one value; a missing key falls back to default.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[key] ?: default)
    }
}
