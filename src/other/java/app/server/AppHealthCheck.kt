package app.server

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application

private const val TAG = "AmneziaWG/Application"
private const val PROBE_GRACE_MS = 30_000L
private const val PROBE_INTERVAL_MS = 30_000L

/** Background jobs of [Application]: region manifest loading and the tunnel health check loop. */
internal class AppHealthCheck(private val application: Application) {

    suspend fun loadRegionManifest() {
        try {
            // Failures are logged and never reach the caller.
            withContext(Dispatchers.Default) { application.fetchRegionManifest() }
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to load region manifest", e)
        }
    }

    // Waits for a connected tunnel, then probes it every 30 s after a 30 s grace period.
    suspend fun runHealthCheck(): Nothing {
        val tunnel = application.awaitConnectedTunnel()
        // The 30000ms in this message is literal; keep it in step with PROBE_GRACE_MS.
        Log.i(TAG, "Health check: ${tunnel.name} CONNECTED, grace 30000ms before first probe")
        delay(PROBE_GRACE_MS)
        while (true) {
            // Errors from probing or recovery are logged, and the loop keeps its 30 s cadence.
            try {
                val problem = application.probeTunnel()
                if (problem != null) {
                    application.recoverTunnel()
                }
            } catch (e: Throwable) {
                Log.e(TAG, "Health check failed", e)
            }
            delay(PROBE_INTERVAL_MS)
        }
    }
}
