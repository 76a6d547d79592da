/*
 * Turns one split-list entry into a SplitParseResult, either the text to keep with the CIDR
 * prefixes it covers and a resolved-address string, or an error reason. The entry is tried first
 * as a prefix, then as a bare address, and last as a hostname looked up through DNS.
 */
package app.tunnel

import android.util.Log
import app.server.AddressUtils
import app.server.SplitParseResult
import java.net.InetAddress

// The split-list parser of src/other/java/app/tunnel/TunnelSuspendLambda.kt, whose other
// functions belong to other versions.

internal fun parseSplitEntry(entry: String): SplitParseResult {
    val value = AddressUtils.extractHost(entry)
    if (value.isEmpty()) return SplitParseResult.Err("empty")
    AddressUtils.cidrPattern.matchEntire(value)?.let { m ->
        val host = m.groupValues[1]
        val prefix = m.groupValues[2].toIntOrNull() ?: return SplitParseResult.Err("bad prefix length")
        val max = if (host.contains(':')) 128 else 32
        if (prefix !in 0..max) return SplitParseResult.Err("prefix length out of range")
        if (!AddressUtils.isIpAddress(host)) return SplitParseResult.Err("bad address")
        val v = "$host/$prefix"
        return SplitParseResult.Ok(v, prefixes = listOf(v), resolved = AddressUtils.resolveHost(host))
    }
    if (AddressUtils.isIpAddress(value)) {
        val cidr = if (value.contains(':')) "$value/128" else "$value/32"
        return SplitParseResult.Ok(value, prefixes = listOf(cidr), resolved = AddressUtils.resolveHost(value))
    }
    if (!AddressUtils.hostnamePattern.matches(value)) return SplitParseResult.Err("unrecognised")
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
    // Duplicates are dropped so that each address gives exactly one prefix.
    val uniq = ips.distinct()
    val cidrs = uniq.map { if (it.contains(':')) "$it/128" else "$it/32" }
    return SplitParseResult.Ok(value, prefixes = cidrs, resolved = uniq.joinToString(", "))
}
