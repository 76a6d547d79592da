package app.tunnel

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Emits the stored value for [key], or [default] when it is unset. */
class BooleanMapFlow(
    private val downstream: FlowCollector<Boolean>,
    private val key: Preferences.Key<Boolean>,
    private val default: Boolean,
) : FlowCollector<Preferences> {
    /**
     * Runs once per preferences snapshot; an unset key still emits default downstream.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[key] ?: default)
    }
}
