/*
 * Starts the VPN app process and keeps its tunnels healthy. onCreate wires analytics, theming, the
 * tunnel manager and the network monitor, then launches coroutines in appScope that pick a backend
 * and run a health loop. Every 30 seconds, and on each network change, the health check probes
 * fixed endpoints through a connected tunnel. After two failed rounds in a row it escalates:
 * retry, re-provision, then in auto mode switch to the lowest-latency alternative. The failingOver
 * flag and the healthFailures counter are shared by these paths.
 */
package org.amnezia.awg

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.databinding.DataBindingUtil
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.lifecycle.viewModelScope
import app.analytics.Analytics
import app.callback.BackendCallback
import app.config.TunnelConfig
import app.context.AppContextWrapper
import app.context.ContextInitializer
import app.core.NetworkMonitor
import app.core.NetworkType
import app.core.RootShell
import app.core.SettingsKeys
import app.core.ToolsInstaller
import app.rednomadvpn.client.R
import app.server.ServerRepository
import app.settings.AppSettings
import app.storage.FileConfigStore
import app.tunnel.Backend
import app.tunnel.DefaultBackend
import app.tunnel.TunnelState
import app.tunnel.KernelBackend
import app.tunnel.ui.ObservableTunnel
import app.tunnel.ui.TunnelStatus
import com.google.android.material.color.DynamicColors
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig
import java.io.ByteArrayInputStream
import java.io.File
import java.lang.ref.WeakReference
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.amnezia.awg.databinding.AppBinderMapper
import org.amnezia.awg.model.TunnelManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.runBlocking

/**
 * Application object that owns the shared services. Other code reaches it through instanceRef, and
 * waits for its backend through getBackend.
 */
open class Application : android.app.Application() {

    // ── Core state ───────────────────────────────────────────────────────────

    lateinit var rootShell: RootShell
    lateinit var toolsInstaller: ToolsInstaller
    /**
     * Stays null until the backend coroutine started in onCreate finishes initBackend.
     */
    var backend: Backend? = null
    lateinit var preferencesDataStore: DataStore<Preferences>
    lateinit var networkState: NetworkMonitor
    lateinit var tunnelManager: TunnelManager

    /**
     * Completed exactly once, from onCreate, so every getBackend caller receives the same Backend
     * instance.
     */
    private val futureBackend = CompletableDeferred<Backend>()
    /**
     * The SupervisorJob lets one child coroutine fail without cancelling its siblings, such as the
     * health loop and the settings collectors.
     */
    private val appScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var lastChangeTime = 0L

    /**
     * Counts consecutive failed probe rounds. It is reset after a successful probe and just before
     * a failover starts.
     */
    private var healthFailures = 0

    /** Set while a failover runs, so a check that starts meanwhile does not start a second one. */
    private var failingOver = false

    /** Endpoints probed by the health check, from the settings. */
    private val probeEndpoints by lazy { resources.getStringArray(R.array.health_probe_endpoints).toList() }

    init {
        // A weak reference lets the companion reach this instance without holding it alive.
        instanceRef = WeakReference(this)
    }

    // ── Backend init ─────────────────────────────────────────────────────────

    /** Uses the kernel module backend when enabled and loaded, otherwise the default backend. */
    private suspend fun initBackend(): Backend {
        // If anything on the kernel path throws, result stays null and the default backend is used
        // instead.
        var result: Backend? = null
        // Both conditions must hold: the stored kernel-module setting must be true and the
        // /sys/module path must exist.
        if (AppSettings.dataStore().data.map { it[SettingsKeys.kernelModuleKey] ?: false }.first() &&
            File("/sys/module/amneziawg").exists()
        ) {
            try {
                rootShell.start()
                val kernelBackend = KernelBackend(applicationContext, rootShell, toolsInstaller)
                // The current value is read once so the field is set before the collector below
                // emits anything.
                kernelBackend.multipleTunnels =
                    AppSettings.dataStore().data.map { it[SettingsKeys.multipleTunnelsKey] ?: false }.first()
                try {
                    // Keeps multipleTunnels in step with later setting changes for as long as
                    // appScope lives.
                    AppSettings.dataStore().data.map { it[SettingsKeys.multipleTunnelsKey] ?: false }
                        .onEach { kernelBackend.multipleTunnels = it }
                        .launchIn(appScope)
                } catch (e: Exception) {
                }
                result = kernelBackend
            } catch (e: Exception) {
            }
        }
        if (result == null) {
            result = DefaultBackend(applicationContext)
            // The always-on callback is set only when the default backend is chosen.
            DefaultBackend.alwaysOnCallback = BackendCallback(BackendCallback.RESTORE_TUNNELS)
        }
        return result
    }

    // ── Health check ────────────────────────────────────────────────

    private suspend fun runHealthCheck() {
        // A check that starts during a failover (after a network change) is skipped.
        if (failingOver) return
        // Only the first tunnel in the UP state is checked. With no UP tunnel the check ends
        // without touching the counter.
        val tunnel = tunnelManager.tunnelRepository.getTunnels().firstOrNull {
            it.state == TunnelState.UP
        } ?: return
        val probe = withContext(Dispatchers.IO) {
            // Endpoints are tried in order, and the first one that returns a latency ends the
            // search. The round fails only if every endpoint returns null.
            probeEndpoints.firstNotNullOfOrNull { endpoint ->
                ServerRepository.probeLatency(3000, endpoint)?.let { endpoint to it }
            }
        }
        if (probe != null) {
            healthFailures = 0
            return
        }
        // Two rounds are needed before acting. For example, the first failure makes the count 1
        // and the method returns. A second failure in a row makes it 2, which triggers a failover.
        val failures = ++healthFailures
        Log.i(
            "AmneziaWG/Application",
            "Health check: ${tunnel.name} probe failed ($failures/2) [${probeEndpoints.joinToString()}]"
        )
        if (failures < 2) return
        Log.i(
            "AmneziaWG/Application",
            "Health check: ${tunnel.name} unhealthy after $failures probe rounds, reconnecting"
        )
        // Resetting the counter here means the next check after a failover needs two fresh
        // failures before it acts again.
        healthFailures = 0
        failingOver = true
        try {
            failover(tunnel)
        } finally {
            failingOver = false
        }
    }

    /** Picks the alternative server with the lowest measured latency to its endpoint.
     *  Returns null if none is reachable. */
    private suspend fun pickAlternativeServer(currentName: String): ObservableTunnel? {
        // Each other tunnel is matched to a server whose id equals the tunnel name, and tunnels
        // with no endpoint or a blank one are dropped. For example, with B at 120 and C at 45, and
        // D unreachable (null), C is returned.
        return tunnelManager.tunnelRepository.getTunnels()
            .filter { it.name != currentName }
            .mapNotNull { tunnel ->
                val endpoint = ServerRepository.servers.firstOrNull { it.id == tunnel.name }?.endpoint
                if (endpoint != null && !endpoint.isBlank()) tunnel to endpoint else null
            }
            .map { (tunnel, endpoint) -> tunnel to ServerRepository.probeLatency(3000, endpoint) }
            .filter { it.second != null }
            .minByOrNull { it.second!! }
            ?.first
    }

    // ── Failover ─────────────────────────────────────────────────────────────

    private suspend fun waitForConnectedTunnel(): ObservableTunnel {
        // Polls once a second with no time limit, so the health loop stays here while no tunnel is
        // both UP and CONNECTED.
        while (true) {
            val tunnel = getConnectedTunnel()
            if (tunnel != null) return tunnel
            kotlinx.coroutines.delay(1000)
        }
    }

    private suspend fun getConnectedTunnel(): ObservableTunnel? {
        return tunnelManager.tunnelRepository.getTunnels().firstOrNull {
            it.state == TunnelState.UP && it.status == TunnelStatus.CONNECTED
        }
    }

    /**
     * Each reconnect takes about 4.8 seconds. The current server therefore gets two plain attempts
     * and one after re-provisioning before a switch is considered.
     */
    private suspend fun failover(tunnel: ObservableTunnel) {
        // 1. Plain retry of the current server, then one more attempt.
        if (reconnectTunnel(tunnel)) return
        Log.w("AmneziaWG/Application", "Reconnect ${tunnel.name} failed, retrying once")
        if (reconnectTunnel(tunnel)) return

        // 2. Re-provision: fetch a fresh config and retry.
        if (reprovisionAndReconnect(tunnel)) return

        // 3. In auto mode, switch to the reachable alternative with the lowest latency.
        val autoMode = AppSettings.dataStore().data.map { it[SettingsKeys.autoModeKey] ?: false }.first()
        if (!autoMode) {
            Log.i(
                "AmneziaWG/Application",
                "Auto mode off \u2014 staying on ${tunnel.name} after failed reconnect"
            )
            // The attempts above leave the tunnel down; it is brought up again to stay on it.
            runCatching { tunnel.setState(TunnelState.UP) }
            return
        }
        // The failed tunnel is taken down before alternatives are probed. Only one alternative,
        // the fastest, is tried, and there is no fallback beyond it.
        tunnel.setState(TunnelState.DOWN)
        delay(500)
        val bestTunnel = withContext(Dispatchers.IO) { pickAlternativeServer(tunnel.name) }
        if (bestTunnel == null) {
            Log.w("AmneziaWG/Application", "Failover: no alternative server available")
            return
        }
        Log.i("AmneziaWG/Application", "Failover: ${tunnel.name} -> ${bestTunnel.name} (auto, best ping)")
        if (reconnectTunnel(bestTunnel)) {
            Log.i("AmneziaWG/Application", "Failover to ${bestTunnel.name} established")
        } else {
            Log.w("AmneziaWG/Application", "Failover to ${bestTunnel.name} failed")
        }
    }

    /**
     * Returns false if no config text comes back, or if parsing, storing or reconnecting throws.
     * Otherwise it returns the result of reconnectTunnel.
     */
    private suspend fun reprovisionAndReconnect(tunnel: ObservableTunnel): Boolean {
        tunnel.setState(TunnelState.DOWN)
        delay(800)
        val configText = withContext(Dispatchers.IO) {
            ServerRepository.fetchConfig(applicationContext, tunnel.name)
        } ?: return false
        return try {
            // The fetched text is parsed as UTF-8 bytes.
            val config = TunnelConfig.parse(
                ByteArrayInputStream(configText.toByteArray(StandardCharsets.UTF_8))
            )
            // The new config is stored on the main dispatcher, whatever thread the caller was on.
            withContext(Dispatchers.Main.immediate) {
                tunnelManager.setTunnelConfig(tunnel, config)
            }
            Log.i("AmneziaWG/Application", "Re-provisioned ${tunnel.name}; retrying connect")
            reconnectTunnel(tunnel)
        } catch (t: Throwable) {
            Log.w("AmneziaWG/Application", "Reprovision reconnect for ${tunnel.name} failed", t)
            false
        }
    }

    /**
     * The sequence is down, wait 800 ms, up, then wait 4000 ms. The result depends only on the
     * status after the second wait, not on whether setState succeeded.
     */
    private suspend fun reconnectTunnel(tunnel: ObservableTunnel): Boolean {
        tunnel.setState(TunnelState.DOWN)
        kotlinx.coroutines.delay(800)
        try {
            tunnel.setState(TunnelState.UP)
        } catch (e: Exception) {
            // A backend that cannot bring the tunnel up leaves it down; the status check below fails.
            Log.w("AmneziaWG/Application", "Bringing ${tunnel.name} up failed", e)
        }
        kotlinx.coroutines.delay(4000)
        return tunnel.status == TunnelStatus.CONNECTED
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun attachBaseContext(context: Context) {
        // ContextInitializer receives the raw context before the wrapped one is handed to the
        // superclass.
        ContextInitializer.init(context)
        super.attachBaseContext(AppContextWrapper(context))
    }

    override fun onCreate() {
        // The user agent is logged before any other setup.
        Log.i("AmneziaWG/Application", userAgent)
        super.onCreate()

        // An analytics failure is caught and logged, so startup goes on. Analytics.enabled is set
        // only if activation returned normally.
        try {
            AppMetrica.activate(
                this,
                AppMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY")
                    .withSessionTimeout(10)
                    .build()
            )
            Analytics.enabled = true
            Log.i("Analytics", "AppMetrica started")
        } catch (t: Throwable) {
            Log.w("Analytics", "AppMetrica init failed", t)
        }
        DynamicColors.applyToActivitiesIfAvailable(this)
        DataBindingUtil.setDataBinderMapper(AppBinderMapper)
        rootShell = RootShell(applicationContext)
        toolsInstaller = ToolsInstaller(applicationContext, rootShell)
        preferencesDataStore = PreferenceDataStoreFactory.create {
            preferencesDataStoreFile("settings")
        }
        // Below API 29 a stored dark-theme flag decides the mode. runBlocking applies it before
        // onCreate returns, and the collector then follows later changes.
        if (Build.VERSION.SDK_INT < 29) {
            runBlocking {
                val darkTheme = AppSettings.dataStore().data.map { it[SettingsKeys.darkThemeKey] ?: false }.first()
                AppCompatDelegate.setDefaultNightMode(
                    if (darkTheme) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
                )
            }
            AppSettings.dataStore().data.map { it[SettingsKeys.darkThemeKey] ?: false }
                .onEach {
                    AppCompatDelegate.setDefaultNightMode(
                        if (it) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
                    )
                }
                .launchIn(appScope)
        } else {
            // From API 29 on, the mode follows the system setting, and the stored flag is not
            // read.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
        val manager = TunnelManager(FileConfigStore(applicationContext, false))
        tunnelManager = manager
        // Tunnels load in the manager's own scope, separate from appScope.
        manager.viewModelScope.launch { manager.loadTunnels() }
        // The backend is chosen asynchronously, so anything calling getBackend suspends until this
        // completes.
        appScope.launch {
            val created = initBackend()
            backend = created
            futureBackend.complete(created)
        }
        // Each cycle waits for a connected tunnel, runs one check, then pauses 30 seconds. Because
        // the loop has no exit, it ends only when appScope is cancelled.
        appScope.launch {
            while (true) {
                waitForConnectedTunnel()
                runHealthCheck()
                delay(30_000)
            }
        }
        appScope.launch { manager.restoreTunnels() }
        // Any network change starts an immediate check, in addition to the periodic loop. Both
        // arguments of the callback are ignored.
        networkState = NetworkMonitor(applicationContext) { _, _ ->
            appScope.launch { runHealthCheck() }
        }
        appScope.launch { networkState.bind() }
        // Installing the tools runs on the IO dispatcher, off the main thread.
        appScope.launch(Dispatchers.IO) { toolsInstaller.ensureInstalled() }
    }

    companion object {
        var instanceRef: WeakReference<Application>? = null

        /** The backend, once onCreate has chosen it. */
        suspend fun getBackend(): Backend = instanceRef!!.get()!!.futureBackend.await()


        /**
         * Built once, when the companion is initialized. The first supported ABI is used, or
         * "unknown ABI" when the list is empty.
         */
        private val userAgent: String = java.lang.String.format(
            Locale.ENGLISH,
            "SampleVPN/%s (Android %d; %s; %s; %s %s; %s)",
            "1.0",
            Build.VERSION.SDK_INT,
            if (Build.SUPPORTED_ABIS.isEmpty()) "unknown ABI" else Build.SUPPORTED_ABIS[0],
            Build.BOARD,
            Build.MANUFACTURER,
            Build.MODEL,
            Build.FINGERPRINT
        )
    }

    override fun onTerminate() {
        val state = networkState
        // The callback is unregistered only when the monitor reports it is bound.
        if (!state.bound) {
            Log.d("AmneziaWG/NetworkState", "Network listener not bound, nothing to unbind")
        } else {
            Log.d("AmneziaWG/NetworkState", "Unbind network listener")
            try {
                state.connectivityManager.unregisterNetworkCallback(state.networkCallback)
                Log.d("AmneziaWG/NetworkState", "Network listener unbound successfully")
            } catch (e: SecurityException) {
                Log.e("AmneziaWG/NetworkState", "SecurityException while unbinding network listener", e)
            } catch (e: IllegalArgumentException) {
                Log.w("AmneziaWG/NetworkState", "Callback was not registered", e)
            } catch (e: Exception) {
                Log.e("AmneziaWG/NetworkState", "Failed to unbind network listener", e)
            }
            // The monitor's fields are reset whichever exception was caught, so it reads as
            // unbound afterwards.
            state.bound = false
            state.currentNetwork = null
            state.networkType = NetworkType.NONE
            state.networkDetails = null
        }
        // Cancelling appScope stops the health loop, the settings collectors and any running
        // failover.
        appScope.cancel()
        super.onTerminate()
    }
}
