/*
 * Runs a VLESS/REALITY tunnel as an Android VpnService. A start intent carries the server
 * parameters, which are used, after a registration check, to write an xray JSON config, start the
 * local xray core, establish a tun interface and hand its fd to tun2socks. startTunnel runs on a
 * worker thread and is synchronized. It and stopTunnel together keep the instance flag tunnelUp,
 * the companion's running flag, and the active protocol and server published to ConnectionManager
 * and SessionStore. The core must be running before tun2socks starts, and the start paths that
 * fail after the core is up stop it again. stopTunnel undoes a start only when tunnelUp is set,
 * and it runs on a stop intent, on revoke and on destroy.
 */
package org.amnezia.awg.vless

import android.content.Intent
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import connection.ConnectionManager
import connection.ProtocolType
import java.io.File
import java.net.InetAddress
import java.net.URL
import libXray.DialerController
import libXray.LibXray
import libXray.Tun2SocksConfig
import org.json.JSONArray
import org.json.JSONObject
import app.server.ServerRepository
import app.server.SplitListLoader
import kotlinx.coroutines.runBlocking
import session.SessionStore
import split.SplitTunnelConfig

/**
 * VLESS tunnel:
 *
 *     tun fd ──tun2socks──▶ xray socks5 :10809 ──VLESS/REALITY──▶ host
 *
 * xray runs as a local SOCKS5 server; `LibXray.startTun2Socks` feeds it the
 * fd detached from the descriptor that `VpnService.Builder.establish` returns.
 */
class VlessService : VpnService() {

    /**
     * Set only after tun2socks starts and cleared first in stopTunnel, so a repeat start returns
     * early and a stop with nothing up does nothing.
     */
    private var tunnelUp = false

    /**
     * A start runs on a new thread because startTunnel blocks on registration, the runBlocking
     * list load and the core start; a stop runs inline. Any other action, or a null intent, does
     * nothing, and START_NOT_STICKY keeps the system from recreating the service after it is
     * killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopTunnel()
                stopSelf()
            }
            // The intent cannot be null in this branch, because its action matched ACTION_START.
            ACTION_START -> Thread(Runnable {
                this.startTunnel(intent!!)
            }).start()
        }
        return START_NOT_STICKY
    }

    // One start at a time: a second request waits for the first, then finds tunnelUp set.
    @Synchronized
    private fun startTunnel(intent: Intent) {
        // A missing required extra makes the start return with no log and no state change. The
        // port defaults to 443, and regionId and provisionUrl may be null.
        val host = intent.getStringExtra("address") ?: return
        val port = intent.getIntExtra("port", 443)
        val uuid = intent.getStringExtra("uuid") ?: return
        val realityKey = intent.getStringExtra("publicKey") ?: return
        val shortId = intent.getStringExtra("shortId") ?: return
        val sni = intent.getStringExtra("sni") ?: return
        val regionId = intent.getStringExtra("regionId")
        val provisionUrl = intent.getStringExtra("provisionUrl")

        if (tunnelUp) {
            Log.i(TAG, "already running")
            return
        }

        // Refuse to start unless this install is registered with the region.
        val provision = provisionUrl.orEmpty()
        // A null or blank provisionUrl counts as unregistered. Otherwise any trailing /provision
        // is trimmed, so a URL that ends in /provision and the same URL without it give the same
        // base. The registry host is parsed from base plus /provision, and registration goes to
        // base plus /register. Any exception, including a malformed URL or a null host, is logged
        // and treated as unregistered.
        val registered = if (provision.isBlank()) {
            false
        } else {
            runCatching {
                val base = provision.removeSuffix("/provision")
                val registryHost = URL("$base/provision").host
                // Success means only that register returned a non-empty result.
                ServerRepository.register(applicationContext, registryHost!!, "$base/register").isNotEmpty()
            }.getOrElse {
                Log.w("AmneziaWG/ServerRepository", "ensureRegistered failed: ${it.message ?: it::class.java.simpleName}")
                false
            }
        }
        // Nothing has been started yet at this point, so both flags are cleared and no core needs
        // stopping.
        if (!registered) {
            Log.e(TAG, "VLESS refused: install is not registered with this region")
            tunnelUp = false
            running = false
            return
        }

        // Lets xray have its sockets protected so they bypass the tun.
        LibXray.registerDialerController(DialerController { network, address ->
            Log.w(TAG, "protectFd $network:$address ok=${protect(address)}")
            // The socket is protected and the address is returned unchanged. The protect result is
            // only logged, so a failed protect does not stop the dial.
            address
        })

        // The config is rewritten on every start from the current intent's values. mkdirs just
        // returns false when the directory already exists.
        val dataDir = File(filesDir, "xray").apply { mkdirs() }
        val configFile = File(dataDir, "config.json")
        configFile.writeText(
            configJson(host, port, uuid, realityKey, shortId, sni).toString()
        )

        // initXray's result is only logged; only a non-empty error string from runXray aborts the
        // start, which leaves tunnelUp false and no tun created.
        Log.w(TAG, "initXray: ${LibXray.initXray(dataDir.absolutePath)}")
        val xrayErrText = LibXray.runXray(dataDir.absolutePath, configFile.absolutePath, 0).orEmpty()
        if (xrayErrText.isNotEmpty()) {
            Log.e(TAG, "runXray: $xrayErrText")
            return
        }
        Log.i(TAG, "xray ${LibXray.xrayVersion()} running, socks on $SOCKS_PORT")

        val builder = Builder()
            .setSession("ExampleApp Tunnel")
            // Numeric literals: getByName parses them without a lookup.
            .addAddress(InetAddress.getByName(TUN_ADDRESS), TUN_PREFIX)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName(DNS))
            .setMtu(MTU)
            .setBlocking(true)

        // The host cannot keep reaching the VPN server through a tunnel that
        // now owns the default route; keep that one address out of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A failure here, such as a host name that cannot be resolved, is only logged, and the
            // tunnel still comes up.
            runCatching {
                builder.excludeRoute(IpPrefix(InetAddress.getByName(host), 32))
                Log.i(TAG, "Server route excluded from tunnel: $host")
            }.onFailure { Log.w(TAG, "Could not exclude server route: ${it.message}") }
        }
        // The split mode and lists as they are now (as for a WireGuard start).
        runBlocking { SplitListLoader.apply(application as org.amnezia.awg.Application) }
        // Because of runBlocking above, the list load finishes on this thread before
        // SplitTunnelConfig is read here.
        applySplitTunneling(builder)

        val pfd = builder.establish() ?: run {
            // Nothing can carry the traffic: stop the core started above.
            Log.e(TAG, "VpnService.establish returned null")
            runCatching { LibXray.stopXray() }.onFailure { Log.w(TAG, "stopXray", it) }
            return
        }
        // detachFd takes the raw descriptor out of the ParcelFileDescriptor, so from here this
        // code owns it. tun2socks takes it on success; on failure it is wrapped again with adoptFd
        // only so it can be closed.
        val fd = pfd.detachFd()

        val error = LibXray.startTun2Socks(
            Tun2SocksConfig().apply {
                setProxy("socks5://127.0.0.1:$SOCKS_PORT")
                setDevice("fd://$fd")
                setMTU(MTU.toLong())
                setLogLevel("warn")
                setMark(0L)
            },
            fd
        )
        val errText = error.orEmpty()
        if (errText.isNotEmpty()) {
            Log.e(TAG, "startTun2Socks: $errText")
            // tunnelUp is still false, so stopTunnel would return at once: stop the core here and
            // close the descriptor that tun2socks did not take.
            runCatching { LibXray.stopXray() }.onFailure { Log.w(TAG, "stopXray", it) }
            runCatching { ParcelFileDescriptor.adoptFd(fd).close() }
            return
        }

        // The flags and shared state are set only after both stages succeed, so any error above
        // leaves the service reporting down. onRefresh runs, if set, after the protocol and region
        // id are published.
        tunnelUp = true
        running = true
        ConnectionManager.activeProtocol = ProtocolType.VLESS
        ConnectionManager.activeServerId = regionId
        ConnectionManager.onRefresh?.invoke()
        SessionStore.start(packageName)
        Log.i(TAG, "VLESS tunnel up via $host:$port")
    }

    /** Apply selected split tunnel policy to VPN builder */
    private fun applySplitTunneling(builder: Builder) {
        // Route-level exclusions need Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val routes = SplitTunnelConfig.excludedRoutes ?: emptyList()
            var added = 0
            for (cidr in routes) {
                try {
                    val slash = cidr.indexOf('/')
                    val address = InetAddress.getByName(cidr.substring(0, slash))
                    val prefix = cidr.substring(slash + 1).toInt()
                    builder.excludeRoute(IpPrefix(address, prefix))
                    added++
                } catch (e: Throwable) {
                    Log.w(TAG, "Skipping malformed excluded route: $cidr")
                }
            }
            Log.i(TAG, "Split tunneling: excluded $added route(s)")
        } else {
            Log.w(TAG, "Split tunneling by route needs Android 13+; ignored")
        }

        // A package that is not installed is skipped without a log, because
        // addDisallowedApplication throws for an unknown name. Any other builder failure is
        // logged, and that package is skipped.
        val pm = packageManager
        val excludedApps = SplitTunnelConfig.excludedApps ?: emptyList()
        var added = 0
        for (pkg in excludedApps) {
            // Check if package exists before trying to add it
            try {
                pm.getPackageInfo(pkg, 0)
            } catch (e: Throwable) {
                continue
            }
            try {
                builder.addDisallowedApplication(pkg)
                added++
            } catch (e: Throwable) {
                Log.w(TAG, "Skipping app for split tunneling: $pkg", e)
            }
        }
        Log.i(TAG, "Split tunneling: excluded $added app(s)")
    }

    /**
     * Builds one SOCKS inbound on loopback port SOCKS_PORT with UDP on, a VLESS outbound over TCP
     * with REALITY and the vision flow for a single user, and a DNS outbound. The VLESS outbound
     * is listed first, so it takes all traffic that no rule matches. The one routing rule sends
     * port-53 traffic to the DNS outbound by its tag.
     */
    private fun configJson(
        host: String,
        port: Int,
        uuid: String,
        realityKey: String,
        shortId: String,
        sni: String
    ): JSONObject {
        val inbound = JSONObject()
            .put("listen", "127.0.0.1")
            .put("port", SOCKS_PORT)
            .put("protocol", "socks")
            .put("settings", JSONObject().put("udp", true))

        val user = JSONObject()
            .put("id", uuid)
            .put("encryption", "none")
            .put("flow", "xtls-rprx-vision")
        val server = JSONObject()
            .put("address", host)
            .put("port", port)
            .put("users", JSONArray().put(user))
        val vlessSettings = JSONObject().put("vnext", JSONArray().put(server))

        val reality = JSONObject()
            .put("serverName", sni)
            .put("fingerprint", "firefox")
            .put("publicKey", realityKey)
            .put("shortId", shortId)
        val stream = JSONObject()
            .put("network", "tcp")
            .put("security", "reality")
            .put("realitySettings", reality)

        val vlessOutbound = JSONObject()
            .put("protocol", "vless")
            .put("settings", vlessSettings)
            .put("streamSettings", stream)

        // DNS queries are resolved by xray over TCP.
        val dnsOutbound = JSONObject()
            .put("tag", DNS_TAG)
            .put("protocol", "dns")
            .put(
                "settings",
                JSONObject()
                    .put("network", "tcp")
                    .put("address", DNS)
                    .put("port", 53)
                    .put("nonIPQuery", "drop")
            )

        // Queries go first to the tun's resolver and then to a second public one, both over TCP,
        // and ask for IPv4 answers only, like the IPv4-only tun address and route.
        val dns = JSONObject()
            .put("tag", DNS_TAG)
            .put(
                "servers",
                JSONArray()
                    .put(JSONObject().put("address", "tcp://$DNS"))
                    .put(JSONObject().put("address", "tcp://8.8.8.8"))
            )
            .put("queryStrategy", "UseIPv4")

        val dnsRoute = JSONObject()
            .put("type", "field")
            .put("port", "53")
            .put("outboundTag", DNS_TAG)

        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(inbound))
            .put("outbounds", JSONArray().put(vlessOutbound).put(dnsOutbound))
            .put("dns", dns)
            .put(
                "routing",
                JSONObject().put("domainStrategy", "AsIs")
                    .put("rules", JSONArray().put(dnsRoute))
            )
    }

    /**
     * Each shutdown step runs in runCatching, so a failing tun2socks stop still lets the core stop
     * and the flags clear. ConnectionManager and SessionStore are reset only while VLESS still
     * owns them, so another protocol's session is left alone.
     */
    private fun stopTunnel() {
        if (!tunnelUp) return
        tunnelUp = false
        runCatching { LibXray.stopTun2Socks() }
            .onFailure { Log.w(TAG, "stopTun2Socks", it) }
        runCatching { LibXray.stopXray() }
            .onFailure { Log.w(TAG, "stopXray", it) }
        running = false
        if (ConnectionManager.activeProtocol == ProtocolType.VLESS) {
            ConnectionManager.activeProtocol = ProtocolType.NONE
            ConnectionManager.activeServerId = null
            SessionStore.reset()
            ConnectionManager.onRefresh?.invoke()
        }
        Log.i(TAG, "VLESS tunnel down")
    }

    /**
     * The system calls this when VPN permission is taken away. Tun2socks and the core are torn
     * down before the service ends.
     */
    override fun onRevoke() {
        stopTunnel()
        stopSelf()
        super.onRevoke()
    }

    override fun onDestroy() {
        stopTunnel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "org.amnezia.awg.vless.START"
        const val ACTION_STOP = "org.amnezia.awg.vless.STOP"

        const val SOCKS_PORT = 10809
        private const val TUN_ADDRESS = "10.111.0.2"
        private const val TUN_PREFIX = 32
        private const val MTU = 1400
        private const val DNS = "1.1.1.1"
        private const val DNS_TAG = "dns-tcp"
        private const val TAG = "ExampleApp/Vless"

        /**
         * Volatile because startTunnel writes it on its worker thread, while the stop paths write
         * it on the main thread.
         */
        @Volatile
        var running = false
            private set
    }
}
