package session

import android.util.Log
import app.context.AppContextHolder
import app.rednomadvpn.client.R
import app.server.ServerRepository
import java.net.HttpURLConnection
import java.net.URL

/** Outcome of the data check of a connection: not known yet, data flows, or it does not. */
enum class SessionState { UNKNOWN, FAILED, OK }

/**
 * The data check of a connection: once a transport is up, [start] asks the provider's `session`
 * endpoint for an answer; [state] becomes OK when one arrives and FAILED when none does. [onChange]
 * runs (on the check's thread) when the state changes.
 */
object SessionStore {
    @Volatile
    var onChange: (() -> Unit)? = null

    @Volatile
    var state: SessionState = SessionState.UNKNOWN
        private set

    private var running = false
    private var attempt = 0

    /** Starts the check unless one runs or has a result; packageName names the app to the provider. */
    fun start(packageName: String) {
        val current = synchronized(this) {
            if (running || state != SessionState.UNKNOWN) return
            running = true
            attempt
        }
        Thread {
            val ok = runCatching { check(packageName) }
                .onFailure { Log.w("SessionStore", "data check failed: $it") }
                .getOrDefault(false)
            synchronized(this) {
                if (current != attempt) return@Thread
                running = false
                state = if (ok) SessionState.OK else SessionState.FAILED
            }
            onChange?.invoke()
        }.start()
    }

    /** Forgets the result (and drops the answer of a check still running) for a new connection. */
    fun reset() {
        synchronized(this) {
            attempt++
            running = false
            state = SessionState.UNKNOWN
        }
    }

    private fun check(packageName: String): Boolean {
        val base = ServerRepository.baseUrl ?: AppContextHolder.getContext().getString(R.string.api_base_url)
        val conn = URL(base.removeSuffix("/") + "/session?package=" + packageName).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 5_000
            conn.readTimeout = 5_000
            return conn.responseCode == HttpURLConnection.HTTP_OK && conn.inputStream.bufferedReader().use { it.readText() }.contains("\"ip\"")
        } finally {
            conn.disconnect()
        }
    }
}
