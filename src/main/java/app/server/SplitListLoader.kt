package app.server

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application
import split.SplitMode
import split.SplitTunnelConfig

/**
 * Loads the split-tunnel lists.
 * mode 0 = Russian IP prefixes; any other mode = excluded apps list.
 */
class SplitListLoader(private val application: Application, private val mode: Int) {
    /**
     * Mode 0 loads the Russian IP prefixes; every other value, negative ones included, loads the
     * excluded apps list.
     */
    suspend fun load() {
        val source = mode
        if (source == 0) this.loadRuIps() else this.loadExcludedApps()
    }

    private suspend fun loadRuIps() {
        try {
            val aggregated = withContext(Dispatchers.IO) { ListFetcher(2, application).fetch() } as List<String>
            val countryList = withContext(Dispatchers.IO) { ListFetcher(1, application).fetch() } as List<String>
            // The store happens only after both fetches succeed, so a failure leaves the previous
            // list in place. distinct() keeps the first copy of each entry, in order.
            SplitTunnelConfig.ruIps = (aggregated + countryList).distinct()
            val logTag = "AmneziaWG/Application"
            val builder = StringBuilder()
            builder.append("Split tunneling: ")
            builder.append(aggregated.size)
            builder.append(" Russian prefix(es) loaded")
            Log.i(logTag, builder.toString())
        } catch (e: Throwable) {
            // Throwable is caught so a failed load is only logged and never leaves load().
            Log.e("AmneziaWG/Application", "Failed to load Russian IP directory", e)
        }
    }

    private suspend fun loadExcludedApps() {
        try {
            val aggregated = withContext(Dispatchers.IO) { ListFetcher(3, application).fetch() } as List<String>
            val countryList = withContext(Dispatchers.IO) { ListFetcher(4, application).fetch() } as List<String>
            // Same rule as the IP list: both fetches must succeed before the list is replaced;
            // duplicates are dropped, first occurrence kept.
            SplitTunnelConfig.excludedApps = (aggregated + countryList).distinct()
            val logTag = "AmneziaWG/Application"
            val builder = StringBuilder()
            builder.append("Split tunneling: ")
            builder.append(aggregated.size)
            builder.append(" excluded app(s) loaded")
            Log.i(logTag, builder.toString())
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
