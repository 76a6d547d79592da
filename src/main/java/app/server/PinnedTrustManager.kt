package app.server

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Arrays
import javax.net.ssl.X509TrustManager
import android.content.Context

/** Accepts a server only if the SHA-256 of its certificate is pinned, and keeps the first hash seen per host. */
class PinnedTrustManager(
    val pins: List<ByteArray>,
    val context: Context,
    val hostname: String,
) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        // No client authentication.
    }

    /**
     * Only the leaf certificate is checked, by the SHA-256 of its encoded form.
     */
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        if ((chain.firstOrNull()) == null) throw java.security.cert.CertificateException("no peer certificate")
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(chain.first().getEncoded())
        val pin = pins.find { pin ->
            Arrays.equals(pin, fingerprint)
        }
        if (pin == null) throw CertificateException("peer cert is not pinned")
        // Pin matched — also enforce per-host stability. If we've seen this host
        // before with a different pin we refuse to connect.
        val store = ServerRepository.readJsonFile(context, "xvpn_host_pins.json")
        // optString returns "" for an absent host, so an absent entry and an empty entry both
        // count as first contact.
        val expected = store.optString(hostname).takeIf { it.isNotEmpty() }
        // Lowercase hex, two characters per byte, giving 64 characters for SHA-256.
        val observed = fingerprint.joinToString("") { String.format("%02x", it) }
        val ok = expected == null || expected == observed
        // The first hash seen is stored and never replaced here. A later different pinned cert for
        // this host fails below.
        if (expected == null) store.put(hostname, observed).also { ServerRepository.persistJson(context, "xvpn_host_pins.json", store) }
        if (!ok) throw CertificateException("peer cert changed for $hostname")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}
