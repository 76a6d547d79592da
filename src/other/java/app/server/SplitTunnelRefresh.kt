/*
 * Rebuilds the in-memory split-tunnel state from the repository's lists plus the user's own
 * entries kept by UserListStore. refreshLists throttles itself through
 * application.lastListRefreshAt and fetches the split lists. It then writes deduplicated prefixes
 * and excluded apps into SplitTunnelState. refreshCachedLists only refreshes the two other
 * repository caches and reports the exclude-apps result.
 */
package app.server

import android.util.Log
import org.amnezia.awg.Application
import vpn.SplitTunnelState

private const val TAG = "AmneziaWG/Application"
private const val MIN_REFRESH_INTERVAL_MS = 3_000L

/** Reloads the split-tunnel lists and merges in the user's own sites and apps. */
internal class SplitTunnelRefresh(private val application: Application) {

    fun refreshCachedLists(): Result<Unit> {
        // A failure here is swallowed; only the exclude-apps refresh below decides the returned
        // Result.
        runCatching { ServerRepository.refreshRuIpsDomains(application.applicationContext) }
        return runCatching {
            ServerRepository.refreshExcludeApps(application.applicationContext)
            Unit
        }
    }

    /**
     * Returns true when the lists changed. Calls within 3 s of the previous one are skipped;
     * on failure the cached lists are kept.
     */
    fun refreshLists(): Boolean {
        val now = System.currentTimeMillis()
        // If less than 3000 ms has passed since the last refresh, for example 2500 ms, the call
        // returns false and leaves the state untouched.
        if (now - application.lastListRefreshAt < MIN_REFRESH_INTERVAL_MS) return false
        // The timestamp is set before the fetch, so a failed refresh also starts a new 3 s window,
        // and a retry 1 s later returns false.
        application.lastListRefreshAt = now
        return try {
            val lists = ServerRepository.refreshSplitLists(application.applicationContext)
            val userPrefixes = UserListStore.sitesStore.loadPrefixes(application.applicationContext)
            // User prefixes follow the list ones; toSet keeps first-occurrence order and drops
            // duplicates, so [a, b] + [b, c] gives [a, b, c].
            SplitTunnelState.prefixes = (lists.prefixes + userPrefixes).toSet().toList()
            runCatching { ServerRepository.refreshRuIpsDomains(application.applicationContext) }
            runCatching { ServerRepository.refreshExcludeApps(application.applicationContext) }
            val userApps = UserListStore.appsStore.loadPackageNames(application.applicationContext)
            SplitTunnelState.excludedApps = (lists.excludedApps + userApps).toSet().toList()
            if (lists.changed) {
                Log.i(
                    TAG,
                    "Split tunneling: lists changed, ${lists.prefixes.size} prefix(es), " +
                        "${lists.excludedApps.size} excluded app(s)"
                )
            }
            // Only lists.changed decides the result, so a change in the user's own sites or apps
            // alone still returns false.
            lists.changed
        } catch (e: Throwable) {
            Log.w(TAG, "Split tunneling: list refresh failed, keeping cache", e)
            false
        }
    }
}
