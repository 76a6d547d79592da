package app.analytics

import android.util.Log
import io.appmetrica.analytics.AppMetrica

/** App-wide analytics switch; Application turns it on once the SDK is activated. */
object Analytics {
    @Volatile
    var enabled = false

    /** Sends an event with its attributes to the analytics SDK, when it is on. */
    fun report(event: String, attributes: Map<String, Any>) {
        if (!enabled) return
        runCatching { AppMetrica.reportEvent(event, attributes) }
            .onFailure { Log.w("Analytics", "analytics call failed", it) }
    }
}
