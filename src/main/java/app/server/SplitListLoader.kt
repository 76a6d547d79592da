package app.server

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application
import split.SplitMode
import split.SplitTunnelConfig

/**
 * Loads the split-tunnel lists.
 * kind 0 = Russian IP prefixes; any other kind = excluded apps list.
 */
class SplitListLoader(private val application: Application, private val kind: Int) {
    /**
     * Kind 0 loads the Russian IP prefixes; every other value, negative ones included, loads the
     * excluded apps list.
     */
    suspend fun load() {
        if (kind == 0) loadRuIps() else loadExcludedApps()
    }

    private suspend fun loadRuIps() {
        try {
            val serverList = withContext(Dispatchers.IO) { ListFetcher(2, application).fetch() } as List<String>
            val userList = withContext(Dispatchers.IO) { ListFetcher(1, application).fetch() } as List<String>
            // The store happens only after both fetches succeed, so a failure leaves the previous
            // list in place. distinct() keeps the first copy of each entry, in order.
            SplitTunnelConfig.ruIps = (serverList + userList).distinct()
            Log.i("AmneziaWG/Application", "Split tunneling: ${serverList.size} Russian prefix(es) loaded")
        } catch (e: Throwable) {
            // Throwable is caught so a failed load is only logged and never leaves load().
            Log.e("AmneziaWG/Application", "Failed to load Russian IP directory", e)
        }
    }

    private suspend fun loadExcludedApps() {
        try {
            val serverList = withContext(Dispatchers.IO) { ListFetcher(3, application).fetch() } as List<String>
            val userList = withContext(Dispatchers.IO) { ListFetcher(4, application).fetch() } as List<String>
            // Same rule as the IP list: both fetches must succeed before the list is replaced;
            // duplicates are dropped, first occurrence kept.
            SplitTunnelConfig.excludedApps = (serverList + userList).distinct()
            Log.i("AmneziaWG/Application", "Split tunneling: ${serverList.size} excluded app(s) loaded")
        } catch (e: Throwable) {
            Log.e("AmneziaWG/Application", "Failed to load excluded apps list", e)
        }
    }

    companion object {
        /** Reads the split mode and loads both lists into [SplitTunnelConfig]; each tunnel start runs it. */
        suspend fun apply(application: Application) {
            SplitTunnelConfig.mode = SplitMode.read()
            SplitListLoader(application, 0).load()
            SplitListLoader(application, 1).load()
        }
    }
}
