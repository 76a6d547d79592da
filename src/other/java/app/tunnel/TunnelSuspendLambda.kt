/*
 * Helpers for the tunnel screens delete a log file according to API level, parse split-list
 * entries into CIDR prefixes, probe servers, restart into settings, list importable files and set
 * the dark-theme flag. Both server pickers rank the same way: UP servers first, then servers that
 * are not DOWN, then all, taking the lowest count. pickFailover reads serverInfos and triedRegions
 * from the fragment it extends.
 */
package app.tunnel

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.datastore.preferences.core.MutablePreferences
import app.core.LogFileWriter
import app.core.SettingsKeys
import app.server.ServerInfo
import app.server.ServerRepository
import app.server.SplitParseResult
import app.server.TunnelState
import app.server.cidrPattern
import app.server.extractHost
import app.server.hostnamePattern
import app.server.isIpAddress
import app.server.resolveHost
import app.stats.TunnelStats
import app.ui.ComparatorAdapter
import app.ui.FileListItem
import java.io.File
import java.net.InetAddress
import org.amnezia.awg.Application
import org.amnezia.awg.activity.SettingsActivity
import org.amnezia.awg.fragment.TunnelListFragment
import org.amnezia.awg.preference.KernelModuleEnablerPreference

/** Returns the number of deleted rows on API 29+, otherwise whether the file was deleted. */
internal fun deleteLogFile(writer: LogFileWriter): Any {
    // On API 29+, writer.uri must be non-null or the !! throws. The result is an Int there and a
    // Boolean otherwise, so callers must check its type.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        writer.context.contentResolver.delete(writer.uri!!, null, null)
    } else {
        File(writer.path).delete()
    }
}

internal fun parseSplitEntry(entry: String): SplitParseResult {
    val value = entry.extractHost()
    if (value.isEmpty()) return SplitParseResult.Err("empty")
    cidrPattern.matchEntire(value)?.let { m ->
        val host = m.groupValues[1]
        val prefix = m.groupValues[2].toIntOrNull() ?: return SplitParseResult.Err("bad prefix length")
        val max = if (host.contains(':')) 128 else 32
        if (prefix !in 0..max) return SplitParseResult.Err("prefix length out of range")
        if (!host.isIpAddress()) return SplitParseResult.Err("bad address")
        val v = "$host/$prefix"
        return SplitParseResult.Ok(v, labels = listOf(v), resolved = host.resolveHost())
    }
    if (value.isIpAddress()) {
        val cidr = if (value.contains(':')) "$value/128" else "$value/32"
        return SplitParseResult.Ok(value, labels = listOf(cidr), resolved = value.resolveHost())
    }
    if (!hostnamePattern.matches(value)) return SplitParseResult.Err("unrecognised")
    val ips = try {
        InetAddress.getAllByName(value)
            .mapNotNull { it.hostAddress }
            .filter { it.isNotEmpty() }
    } catch (t: Throwable) {
        // Any lookup failure is logged and ends as the "no addresses" error.
        Log.i("AmneziaWG/SplitResolver", "resolve failed for $value: ${t.message}")
        emptyList<String>()
    }
    if (ips.isEmpty()) return SplitParseResult.Err("no addresses")
    val uniq = ips.distinct()
    val cidrs = uniq.map { if (it.contains(':')) "$it/128" else "$it/32" }
    return SplitParseResult.Ok(value, labels = cidrs, resolved = uniq.joinToString(", "))
}

internal suspend fun Context.pickBest(servers: Iterable<ServerInfo>): String? {
    // The probes run one after another, so the wait grows with each server.
    val scored = servers.map { it to ServerRepository.probeServer(it) }
    val upMixed = scored.filter { it.second.state == TunnelState.UP }
    val live = upMixed.ifEmpty { scored.filter { it.second.state != TunnelState.DOWN } }
    val pool = live.ifEmpty { scored }
    // A null count ranks as Int.MAX_VALUE and loses to any known count. A (UP, 80) beats B
    // (neither UP nor DOWN, 20), because B is outside the UP pool.
    val best = pool.minByOrNull { it.second.count ?: Int.MAX_VALUE }
    if (upMixed.isEmpty()) {
        Log.w("TunnelListFragment", "auto: no region has both TCP and UDP, degrading to ${best?.first?.id ?: "none"}")
    } else {
        Log.i("TunnelListFragment", "auto: picked ${best?.first?.id} (tcp=${best?.second?.count} ms, udp=${best?.second?.limit} ms)")
    }
    return best?.first?.id
}

internal fun ServerInfo?.needsUdpProbe(): Boolean {
    val value = this?.udpProbe ?: ""
    // A null receiver or a null udpProbe reads as "" and gives false.
    return value.isNotEmpty() && ServerRepository.findPrefixMatch(value) == null
}

/** Skips regions already tried, probes the rest and picks the lowest latency, preferring regions that are up, then those not down. */
internal suspend fun TunnelListFragment.pickFailover(): ServerInfo? {
    val candidates = serverInfos.filterNot { it.id in triedRegions }
    if (candidates.isEmpty()) return null
    val probed = candidates.map { it to ServerRepository.probeServer(it) }
    val upMixed = probed.filter { it.second.state == TunnelState.UP }
    val live = upMixed.ifEmpty { probed.filter { it.second.state != TunnelState.DOWN } }
    val best = (live.ifEmpty { probed }).minByOrNull { it.second.count ?: Int.MAX_VALUE }
    Log.i("TunnelListFragment", "auto failover: candidates=${probed.joinToString { "${it.first.id}=${it.second.count}/${it.second.state}" }}")
    // triedRegions is not updated here, so the caller must record the returned id or the same
    // region can be picked again.
    return best?.first
}

internal fun Context.restartApp(preference: KernelModuleEnablerPreference) {
    val intent = Intent(preference.context, SettingsActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the Application context,
    // which is not an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    Application.get().startActivity(intent)
    // The process ends right after the start request, so nothing after this call runs.
    kotlin.system.exitProcess(0)
}

internal fun TunnelStats.snapshotStats(): Any? = snapshot()

internal fun Context.listFiles(file: File): MutableList<FileListItem>? {
    val items = mutableListOf<FileListItem>()
    try {
        file.parentFile?.let { items.add(FileListItem(file = it, name = "../")) }

        // A path that cannot be listed returns null for the whole result, the "../" item included.
        val files = file.listFiles() ?: return null
        for (entry in files) {
            // Only directories and extensions that exactly match "conf" or "zip" are kept, and the
            // match is case-sensitive.
            if (entry.extension == "conf" || entry.extension == "zip" || entry.isDirectory) {
                items.add(FileListItem(file = entry))
            }
        }
        // The "../" item is sorted as well, using its parent directory's own name.
        items.sortWith(ComparatorAdapter { first, second -> first.file.name.compareTo(second.file.name) })
    } catch (e: Throwable) {
        // The items gathered before the error are still returned.
        Log.e("AmneziaWG/TvMainActivity", Log.getStackTraceString(e))
    }
    return items
}

/** Sets the stored flag to true. */
internal fun enableDarkTheme(preferences: MutablePreferences) {
    // This changes only the given MutablePreferences, and saving them is left to the caller.
    preferences[SettingsKeys.darkThemeKey] = true
}
