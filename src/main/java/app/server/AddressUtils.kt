package app.server

import app.net.CidrBlock
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object AddressUtils {
    val cidrPattern = Regex("^([0-9a-fA-F:.]+)/(\\d{1,3})$")
    val ipv4Pattern = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")
    // A single label (e.g. localhost) counts as a host name too.
    val hostnamePattern = Regex("^([a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)*[a-zA-Z]{2,}$")

    /**
     * Returns null for blank input, a non-integer prefix, or an address that does not resolve.
     * Without a slash, the prefix is 128 if a colon is present, else 32.
     */
    fun parseCidr(raw: String): CidrBlock? {
        val input = raw.trim()
        if (input.isEmpty()) return null
        val (ip, prefix) = if ('/' in input) {
            val parts = input.split('/', limit = 2)
            val prefix = parts[1].toIntOrNull() ?: return null
            parts[0] to prefix
        } else {
            val isV6 = ':' in input
            input to if (isV6) 128 else 32
        }
        val bytes = try {
            // A non-literal name goes through DNS resolution here.
            InetAddress.getByName(ip).address
        } catch (_: Throwable) {
            return null
        }
        // A 16-byte address marks the block as IPv6.
        return CidrBlock(bytes.size == 16, prefix, bytes)
    }

    fun isIpAddress(value: String): Boolean {
        if (value.isEmpty()) return false
        // A dotted quad counts only if getByName also accepts it.
        if (ipv4Pattern.matches(value)) {
            runCatching { java.net.InetAddress.getByName(value) }.getOrNull()?.let { return true }
        }
        // IPv6 literals contain at least two colons.
        if (!value.contains(':')) return false
        if (value.count { it == ':' } < 2) return false
        return runCatching { java.net.InetAddress.getByName(value) }.isSuccess
    }

    /**
     * Returns the first resolved address as text, or "" on failure or after 2500 ms. The lookup
     * runs on its own thread so the wait stays bounded.
     */
    fun resolveHost(domain: String): String {
        // Strip any /length suffix before resolution.
        val host = domain.substringBefore('/')
        val ex = Executors.newSingleThreadExecutor()
        return try {
            val future = ex.submit<String?> {
                runCatching { InetAddress.getAllByName(host)[0].hostAddress }.getOrNull()
            }
            future.get(2500, TimeUnit.MILLISECONDS) ?: ""
        } catch (_: Throwable) {
            ""
        } finally {
            // Interrupts a lookup still running after the timeout.
            ex.shutdownNow()
        }
    }

    /** Extract a bare host name from an endpoint. */
    fun extractHost(input: String): String {
        var s = input.trim()
        s = s.removePrefix("https://").removePrefix("http://")
        // Strip any path, but keep a trailing /<digits> prefix length in 0..128.
        val slash = s.indexOf('/')
        if (slash >= 0) {
            val tail = s.substring(slash + 1)
            val looksLikeCidrSuffix = tail.isNotEmpty() && tail.all { it.isDigit() } &&
                tail.toIntOrNull()?.let { it in 0..128 } == true
            if (!looksLikeCidrSuffix) s = s.substring(0, slash)
        }
        s = s.substringBefore('?').substringBefore('#')
        // Only a single colon is treated as a port separator; IPv6 literals have two or more and
        // are left intact.
        if (s.count { it == ':' } == 1) s = s.substringBefore(':')
        // Drops the trailing dot of a fully qualified name.
        return s.trim().trimEnd('.')
    }

    /** The text an entry is looked up as (scheme, path and port dropped), for the live preview. */
    fun toPreview(input: String): String = extractHost(input)
}
