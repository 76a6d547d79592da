package app.analytics

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The analytics side of a connected session: when it started, its region and protocol labels,
 * and the region the server reports about itself. Callers lock on the object while they write.
 */
object SessionTracker {
    @Volatile
    var sessionStartMs = 0L

    @Volatile
    var regionLabel = ""

    @Volatile
    var protocolLabel = ""

    /** The region name the connected server reported, or null until it did. */
    @Volatile
    var serverRegion: String? = null

    /** Asks the region behind provisionUrl for its name (blocking); keeps it in [serverRegion]. */
    fun fetchServerRegion(context: Context, provisionUrl: String) {
        val url = provisionUrl.removeSuffix("/provision") + "/info"
        runCatching {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 5_000
                conn.readTimeout = 5_000
                JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).getString("name")
            } finally {
                conn.disconnect()
            }
        }.onSuccess { serverRegion = it }
            .onFailure { Log.w("SessionTracker", "region fetch from $url failed: $it") }
    }

    /** Reports a session event with the current labels. */
    fun record(event: String) {
        Analytics.report("session_$event", mapOf("region" to regionLabel, "protocol" to protocolLabel))
    }
}
