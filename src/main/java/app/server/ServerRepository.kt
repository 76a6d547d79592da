package app.server

import android.content.Context
import android.util.Base64
import android.util.Log
import app.context.AppContextHolder
import app.rednomadvpn.client.R
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The provider's API: the server list, tunnel configs, texts, update info and registration.
 * Paths under the base address: `GET servers`, `GET strings`, `GET update`; per region the server
 * list names `provisionUrl` (`POST …/regions/{id}/provision`), and `…/register` beside it.
 * The subscription: `GET subscription/plans`, `GET subscription/{account,status,devices}?hwid=`
 * (404 while the device has no subscription) and `POST subscription/link?hwid=&sid=&name=`.
 */
object ServerRepository {
    private const val TAG = "AmneziaWG/ServerRepository"

    /** The API base address, ending in `/`; read from `R.string.api_base_url` at first use unless set. */
    @Volatile
    var baseUrl: String? = null
        set(value) {
            field = value
            cached = emptyList()
        }

    @Volatile
    private var cached: List<Server> = emptyList()

    /** The server list; fetched (blocking) while none is held, empty when it cannot be had. */
    val servers: List<Server>
        get() {
            if (cached.isEmpty()) {
                cached = runCatching { parseServers(request(null, api(null, "servers"))) }
                    .onFailure { Log.w(TAG, "server list fetch failed", it) }
                    .getOrDefault(emptyList())
            }
            return cached
        }

    /** A fresh tunnel config (wg-quick text) for a region of the server list, or null. */
    fun fetchConfig(context: Context, id: String): String? {
        val server = servers.firstOrNull { it.id == id } ?: return null
        if (server.provisionUrl.isBlank()) return null
        return runCatching { request(context, server.provisionUrl, "POST") }
            .onFailure { Log.w(TAG, "config fetch for $id failed", it) }
            .getOrNull()
    }

    /** Milliseconds a TCP connect to `host:port` takes, or null when it fails within timeoutMs. */
    fun probeLatency(timeoutMs: Int, hostPort: String): Long? {
        val sep = hostPort.lastIndexOf(':')
        val port = hostPort.substring(sep + 1).toIntOrNull() ?: return null
        val host = hostPort.substring(0, maxOf(sep, 0)).removePrefix("[").removeSuffix("]")
        return runCatching {
            Socket().use { socket ->
                val start = System.nanoTime()
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                (System.nanoTime() - start) / 1_000_000
            }
        }.getOrNull()
    }

    /** The flag of a region: regional indicators from its 2-letter code (the list's `flag`, else the id), else a globe. */
    fun countryFlag(regionId: String): CharSequence {
        val code = (cached.firstOrNull { it.id == regionId }?.flag ?: regionId).uppercase()
        if (code.length != 2 || code.any { it !in 'A'..'Z' }) return "\uD83C\uDF10"
        return code.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    }

    /** The text overrides, `{"locales": {lang: {key: text}}}`, or null. */
    fun fetchStrings(context: Context): String? =
        runCatching { request(context, api(context, "strings")) }
            .onFailure { Log.w(TAG, "strings fetch failed", it) }
            .getOrNull()

    /** The update descriptor (JSON text); a failed fetch throws. */
    fun fetchUpdateInfo(context: Context): String? = request(context, api(context, "update"))

    /** Registers this install with the region whose register address is url; returns its id. */
    fun register(context: Context, host: String, url: String): String {
        Log.i(TAG, "register with $host")
        return JSONObject(request(context, url, "POST")).getString("uuid")
    }

    /** The plan list (JSON array text), or null. */
    fun fetchSubscriptionPlans(context: Context?): String? =
        runCatching { request(context, api(context, "subscription/plans")) }
            .onFailure { Log.w(TAG, "plans fetch failed", it) }
            .getOrNull()

    /**
     * The subscription's `account`, `status` or `devices` (JSON text) for the device hwid; null
     * when it has none or the request fails.
     */
    fun fetchSubscription(context: Context, what: String, hwid: String): String? =
        runCatching { request(context, api(context, "subscription/$what?hwid=${enc(hwid)}")) }
            .onFailure { Log.w(TAG, "subscription $what fetch failed", it) }
            .getOrNull()

    /** Adds the device hwid to the subscription whose code is sid; false when there is none or it fails. */
    fun linkSubscription(context: Context, hwid: String, sid: String, name: String): Boolean =
        runCatching { request(context, api(context, "subscription/link?hwid=${enc(hwid)}&sid=${enc(sid)}&name=${enc(name)}"), "POST") }
            .onFailure { Log.w(TAG, "subscription link failed", it) }
            .isSuccess

    private fun enc(value: String): String = java.net.URLEncoder.encode(value, "UTF-8")

    /** A JSON object kept in filesDir; empty when absent or unreadable. */
    fun readJsonFile(context: Context, name: String): JSONObject {
        val file = File(context.filesDir, name)
        return runCatching { JSONObject(file.readText()) }.getOrElse { JSONObject() }
    }

    fun persistJson(context: Context, name: String, json: JSONObject) {
        File(context.filesDir, name).writeText(json.toString())
    }

    fun getServers(context: Context): List<Server> = servers

    /**
     * A list file of the API (`ru-ips.txt`, `exclude-apps.txt`) and its signature, the base64
     * text of `<path>.sig`; a failed fetch throws.
     */
    fun fetchSignedContent(context: Context, path: String): Pair<String, String> {
        val url = api(context, path.removePrefix("/"))
        return request(context, url) to request(context, "$url.sig").trim()
    }

    /** Whether one of keys signed normalized (SHA256withECDSA, base64 signature). */
    fun verifySignature(normalized: String, signature: String, keys: List<PublicKey>): Boolean {
        val sig = runCatching { Base64.decode(signature, Base64.DEFAULT) }.getOrNull() ?: return false
        return keys.any { key ->
            runCatching {
                Signature.getInstance("SHA256withECDSA").run {
                    initVerify(key)
                    update(normalized.toByteArray())
                    verify(sig)
                }
            }.getOrDefault(false)
        }
    }

    /** The list's entries, one a line: `#` comments and blank lines dropped, each line trimmed. */
    fun normalizeLines(text: String): String =
        text.lines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.joinToString("\n")

    /** The keys the lists must be signed with: the `list_signing_keys` setting (base64 X.509). */
    val listSigningKeys: List<PublicKey>
        get() = AppContextHolder.getContext().resources.getStringArray(R.array.list_signing_keys).map {
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(it, Base64.DEFAULT)))
        }

    fun writeIfChanged(file: File, content: String) {
        if (!file.exists() || file.readText() != content) file.writeText(content)
    }

    fun logCacheFallback(file: File, name: String) {
        Log.i(TAG, if (file.exists()) "using cached $name" else "no cached $name")
    }

    /** The CIDR entries of a range list. */
    fun parseRuIps(text: String): List<String> =
        normalizeLines(text).lines().filter { it.isNotEmpty() && AddressUtils.parseCidr(it) != null }

    /** The package names of an excluded-apps list. */
    fun parseAppExclusions(text: String): List<String> = normalizeLines(text).lines().filter { it.isNotEmpty() }

    /** The server's ranges as last fetched (filesDir/ru-ips.txt); empty before the first fetch. */
    fun readCachedRuIps(context: Context): List<String> =
        File(context.filesDir, "ru-ips.txt").takeIf { it.exists() }?.let { parseRuIps(it.readText()) }.orEmpty()

    /** The server's excluded packages as last fetched (filesDir/exclude-apps.txt). */
    fun readCachedExcludedApps(context: Context): List<String> =
        File(context.filesDir, "exclude-apps.txt").takeIf { it.exists() }?.let { parseAppExclusions(it.readText()) }.orEmpty()

    private fun api(context: Context?, path: String): String {
        val base = baseUrl ?: (context ?: AppContextHolder.getContext()).getString(R.string.api_base_url)
            .also { baseUrl = it }
        return base.removeSuffix("/") + "/" + path
    }

    /**
     * The body of a 2xx answer; anything else throws. An HTTPS address of a listed server that
     * carries `tlsSha256` is accepted only with that certificate.
     */
    private fun request(context: Context?, url: String, method: String = "GET"): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            val pin = pinFor(conn.url)
            if (conn is HttpsURLConnection && pin.isNotEmpty()) {
                val tls = SSLContext.getInstance("TLS")
                val trust = PinnedTrustManager(listOf(hexBytes(pin)), context ?: AppContextHolder.getContext(), conn.url.host)
                tls.init(null, arrayOf(trust), null)
                conn.sslSocketFactory = tls.socketFactory
                conn.hostnameVerifier = ServerHostnameVerifier()
            }
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.requestMethod = method
            if (method == "POST") {
                conn.doOutput = true
                conn.setFixedLengthStreamingMode(0)
                conn.outputStream.close()
            }
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("HTTP $code from $url")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /** The `tlsSha256` of the listed server whose provision address has the same origin as url. */
    private fun pinFor(url: URL): String = cached.firstOrNull { server ->
        server.tlsSha256.isNotEmpty() && runCatching { URL(server.provisionUrl) }.getOrNull()
            ?.let { it.protocol == url.protocol && it.host == url.host && it.port == url.port } == true
    }?.tlsSha256.orEmpty()

    private fun hexBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    private fun parseServers(text: String): List<Server> {
        val list = JSONArray(text)
        return (0 until list.length()).map { i ->
            val o = list.getJSONObject(i)
            Server(
                id = o.getString("id"),
                name = o.optString("name"),
                flag = o.optString("flag"),
                config = o.optString("config"),
                ping = o.optString("ping"),
                udpProbe = o.optString("udpProbe"),
                vless = o.optJSONObject("vless")?.let {
                    VlessParams(it.getInt("port"), it.optString("sni"), it.optString("shortId"), it.optString("publicKey"), it.optString("flow"))
                },
                provisionUrl = o.optString("provisionUrl"),
                configVersion = o.optInt("configVersion"),
                endpoint = o.optString("endpoint"),
                tlsSha256 = o.optString("tlsSha256"),
            )
        }
    }
}
