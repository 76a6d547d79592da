/*
 * Runs a one-button connect screen that brings up a region over VLESS or WireGuard, watches
 * whether data actually flows, and retries once by switching transport and once by switching
 * region. A press goes through pickRegion, startConnection and startVlessOrFallback, which tries
 * VlessService first and falls back to connectServer, which fetches and parses a config and
 * toggles a WireGuard tunnel. Tunnel list and property callbacks, ConnectionManager.onRefresh and
 * SessionStore.onChange all lead into updateUi, which derives the connected, dataOk and failed
 * states, reports analytics, starts failover and repaints. startConnection resets the per-attempt
 * state before each attempt, and cancelTimeout ends the pending phase. onDestroyView detaches
 * every hook set up in onViewCreated and loadList.
 */
package org.amnezia.awg.fragment

import app.analytics.Analytics
import app.analytics.SessionTracker
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.databinding.Observable
import androidx.databinding.ObservableList
import androidx.lifecycle.lifecycleScope
import app.core.SettingsKeys
import app.rednomadvpn.client.R
import app.settings.AppSettings
import app.tunnel.TunnelState
import app.config.TunnelConfig
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.tunnel.ui.ObservableTunnel
import app.tunnel.ui.TunnelStatus
import org.amnezia.awg.activity.ProtocolSettingsActivity
import org.amnezia.awg.activity.ServerSelectActivity
import org.amnezia.awg.databinding.TunnelList
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.model.TunnelManager
import org.amnezia.awg.vless.VlessService
import app.server.Server
import app.server.ServerRepository
import session.SessionState
import session.SessionStore
import connection.ConnectionManager
import connection.ProtocolMode
import connection.ProtocolType

class TunnelListFragment : BaseFragment() {
    /**
     * Non-null only between onCreateView and onDestroyView; updateUi and the posted actions return
     * early when it is null, so late callbacks do nothing.
     */
    private var binding: TunnelListFragmentBinding? = null
    /**
     * Kept so onDestroyView can remove listCallback from the same list it was added to.
     */
    private var serverList: TunnelList? = null
    /**
     * Snapshot of serverList taken in refreshObservers; lookups by tunnel name read this copy, not
     * the live list.
     */
    private var servers = listOf<ObservableTunnel>()
    /**
     * Empty means "loading" to updateUi, which disables the power button and the selector card
     * until servers arrive.
     */
    private var serverInfos = listOf<Server>()
    /**
     * Starts true and is overwritten in onResume from settings when the key is present.
     */
    private var autoMode = true
    private var loadFailed = false
    private var defaultRegion: String? = null
    /**
     * True from startConnection until cancelTimeout, and shown as "connecting" before any tunnel
     * state changes.
     */
    private var connectPending = false
    /**
     * Posted on the binding root, so removing it needs the same view; onDestroyView removes it
     * before binding is cleared.
     */
    private var timeoutRunnable: Runnable? = null
    /**
     * Each guard allows one retry of its kind per user press; only startConnection(true) clears
     * them.
     */
    private var transportSwitchTried = false
    private var regionFailoverTried = false
    /**
     * Set by the timeout runnable; updateUi then treats the attempt as failed even if a transport
     * is up.
     */
    private var timedOut = false
    private var noDataDetected = false
    /**
     * Zero means no attempt has started, and reported durations become 0.
     */
    private var connectStartMs = 0L
    /**
     * Makes connection_finished go out at most once per attempt, although updateUi runs many
     * times.
     */
    private var sessionReported = false
    private val stagesReported = mutableSetOf<String>()
    /**
     * Region ids that already failed during region failover, so the next pick skips them.
     */
    private val triedRegions = mutableSetOf<String>()
    private var selectedRegion: String? = null
    /**
     * Limits the background region lookup to once per attempt.
     */
    private var regionFetched = false
    private var job: Job? = null
    private var observedServers = listOf<ObservableTunnel>()
    private val connectTimeoutMs = 15000L
    private val vlessStartGraceMs = 6000L

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val newBinding = TunnelListFragmentBinding.inflate(inflater, container, false)
        binding = newBinding
        return newBinding.root
    }

    override fun onDestroyView() {
        // These hooks live on shared objects and their lambdas call into this fragment, so they
        // are cleared before the view goes away.
        ConnectionManager.onRefresh = null
        SessionStore.onChange = null
        serverList?.removeOnListChangedCallback(listCallback)
        observedServers.forEach { it.removeOnPropertyChangedCallback(propertyCallback) }
        observedServers = emptyList()
        // Must run before binding is nulled, since the runnable was posted on binding.root.
        timeoutRunnable?.let { binding?.root?.removeCallbacks(it) }
        timeoutRunnable = null
        binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            // The server selector stores its choice in the settings; it takes effect here.
            val settings = AppSettings.dataStore().data.first()
            // A missing key keeps the current value instead of resetting it.
            autoMode = settings[SettingsKeys.autoModeKey] ?: autoMode
            // In auto mode defaultRegion is left unchanged; only the manual choice is read from
            // the last used tunnel key.
            if (!autoMode) defaultRegion = settings[SettingsKeys.lastUsedTunnelKey]
            updateUi()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding?.appVersion?.apply {
            text = ""
            visibility = View.GONE
        }
        binding?.serverSelectorCard?.setOnClickListener {
            startActivity(Intent(requireContext(), ServerSelectActivity::class.java))
        }
        // Three cases: a WireGuard tunnel that is up is toggled down, a running VlessService is
        // stopped, and otherwise a region is picked and a new attempt starts.
        binding?.powerButton?.setOnClickListener { button ->
            val upTunnel = findUpServer()
            if (upTunnel != null) {
                // Ending the pending attempt first stops its timeout from firing later and marking
                // the disconnect as timed out.
                cancelTimeout()
                toggleTunnel(upTunnel, false, button)
            } else if (VlessService.running) {
                cancelTimeout()
                val context = requireContext()
                context.startService(Intent(context, VlessService::class.java).setAction(VlessService.ACTION_STOP))
                ConnectionManager.reset()
                updateUi()
            } else {
                lifecycleScope.launch {
                    // Null means no servers could be loaded, so the press does nothing.
                    val regionId = pickRegion() ?: return@launch
                    selectedRegion = regionId
                    // The attempt state and timeout are set before the transport starts, so
                    // callbacks fired by the start see a fresh attempt.
                    startConnection(true)
                    startVlessOrFallback(regionId, button)
                }
            }
        }
        binding?.settingsButton?.setOnClickListener {
            startActivity(Intent(requireContext(), ProtocolSettingsActivity::class.java))
        }
        // Both hooks go through postToMain so updateUi runs on the main dispatcher whichever
        // thread invokes them.
        ConnectionManager.onRefresh = { postToMain { updateUi() } }
        SessionStore.onChange = { postToMain { updateUi() } }
        // Long press reconnects the server currently shown; with none shown it returns false and
        // the press is not consumed.
        binding?.powerButton?.setOnLongClickListener { button ->
            val id = selectedServerId() ?: return@setOnLongClickListener false
            startConnection(true)
            lifecycleScope.launch { startVlessOrFallback(id, button) }
            true
        }

        lifecycleScope.launch { loadList() }
    }

    override fun onTunnelChanged(tunnel: ObservableTunnel?) {}

    private suspend fun loadList() {
        val tunnels = TunnelManager.getTunnels()
        serverList = tunnels
        tunnels.addOnListChangedCallback(listCallback)
        refreshObservers()
        // The repository is read on the IO dispatcher and only when nothing is loaded yet.
        if (serverInfos.isEmpty()) serverInfos = withContext(Dispatchers.IO) { ServerRepository.servers }
        // An empty result after loading counts as a failure, so updateUi shows the load-failed
        // text instead of "loading".
        loadFailed = serverInfos.isEmpty()
        updateUi()
    }

    // Returns the region to connect to; in auto mode it is picked from the loaded server list.
    private suspend fun pickRegion(): String? {
        // In manual mode no fetch happens: defaultRegion is used, or the first loaded server when
        // none is stored.
        if (!autoMode) return defaultRegion ?: serverInfos.firstOrNull()?.id
        var list = serverInfos
        if (list.isEmpty()) {
            list = withContext(Dispatchers.IO) { ServerRepository.servers }
            serverInfos = list
        }
        // Even after a fresh fetch the list can be empty; the caller then abandons the press.
        if (list.isEmpty()) return null
        return withContext(Dispatchers.IO) {
            list.firstOrNull()?.id
        }
    }

    /**
     * Every kind of list change is handled the same way, by rebuilding the snapshot and the
     * per-tunnel observers.
     */
    private val listCallback = object : ObservableList.OnListChangedCallback<ObservableList<ObservableTunnel>>() {
        override fun onChanged(sender: ObservableList<ObservableTunnel>) {
            refreshObservers()
        }
        override fun onItemRangeChanged(sender: ObservableList<ObservableTunnel>, positionStart: Int, itemCount: Int) {
            refreshObservers()
        }
        override fun onItemRangeInserted(sender: ObservableList<ObservableTunnel>, positionStart: Int, itemCount: Int) {
            refreshObservers()
        }
        override fun onItemRangeRemoved(sender: ObservableList<ObservableTunnel>, positionStart: Int, itemCount: Int) {
            refreshObservers()
        }
        override fun onItemRangeMoved(sender: ObservableList<ObservableTunnel>, fromPosition: Int, toPosition: Int, itemCount: Int) {
            refreshObservers()
        }
    }

    /**
     * Any property change on any observed tunnel repaints the whole screen.
     */
    private val propertyCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            updateUi()
        }
    }

    /**
     * Diffs old and new tunnels so each tunnel carries the callback once; for old [A, B] and new
     * [B, C], A loses it, C gains it and B is left alone.
     */
    private fun refreshObservers() {
        val list = serverList ?: return
        servers = list.toList()
        observedServers.forEach { if (it !in servers) it.removeOnPropertyChangedCallback(propertyCallback) }
        servers.forEach { if (it !in observedServers) it.addOnPropertyChangedCallback(propertyCallback) }
        observedServers = servers
        updateUi()
    }

    /**
     * Fetches the region's config on IO, parses it, creates or updates the tunnel named after the
     * region, marks WireGuard active and toggles the tunnel up.
     */
    private suspend fun connectServer(regionId: String, buttonView: View) {
        val configText = withContext(Dispatchers.IO) { ServerRepository.fetchConfig(requireContext(), regionId) }
        // A null or empty config ends the attempt: stage config_failed is reported, the pending
        // state is cleared and a toast is shown.
        if (configText.isNullOrEmpty()) {
            reportStage("config_failed")
            postToMain {
                cancelTimeout()
                updateUi()
            }
            Toast.makeText(requireContext(), "Не удалось получить конфиг", Toast.LENGTH_LONG).show()
            return
        }
        // Parse errors are caught so they can be shown to the user instead of escaping the
        // coroutine.
        val result = runCatching {
            TunnelConfig.parse(configText.byteInputStream(StandardCharsets.UTF_8))
        }
        val error = result.exceptionOrNull()
        val config = result.getOrNull()
        if (config == null) {
            // The toast text falls back from the exception message to its class name to "unknown".
            val message = error?.message ?: error?.javaClass?.simpleName ?: "unknown"
            reportStage("config_invalid")
            Log.e("TunnelListFragment", "config parse failed for $regionId: $message", error)
            postToMain {
                cancelTimeout()
                updateUi()
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
            }
            return
        }
        // A tunnel already named after the region gets the new config; otherwise a new one is
        // created.
        val tunnel = servers.firstOrNull { it.name == regionId }
        val realTunnel = withContext(Dispatchers.Main.immediate) {
            tunnel?.also { TunnelManager.setConfig(it, config) } ?: TunnelManager.create(regionId, config)
        }
        // Recording WireGuard as active makes selectedServerId and protocolName follow this
        // tunnel.
        ConnectionManager.activeProtocol = ProtocolType.WIREGUARD
        ConnectionManager.activeServerId = realTunnel.name
        ConnectionManager.onRefresh?.invoke()
        postToMain { updateUi() }
        toggleTunnel(realTunnel, true, buttonView)
    }

    private fun findUpServer(): ObservableTunnel? = servers.firstOrNull { it.state == TunnelState.UP }

    /**
     * Recomputes the attempt state from tunnel, VLESS and session status, reports analytics,
     * starts failover when needed, then repaints every status view.
     */
    private fun updateUi() {
        val b = binding ?: return

        val loading = serverInfos.isEmpty()

        b.powerButton.isEnabled = !loading
        b.powerButton.isClickable = !loading

        b.serverSelectorCard.isEnabled = !loading
        b.serverSelectorCard.isClickable = !loading
        b.serverSelectorCard.alpha = if (!loading) 1f else 0.55f

        val shownId = selectedServerId()
        val shownTunnel = shownId?.let { id -> servers.firstOrNull { it.name == id } }
        val isUp = shownTunnel?.state == TunnelState.UP
        val isWgUp = shownTunnel?.status == TunnelStatus.CONNECTED
        val vlessUp = ConnectionManager.activeProtocol == ProtocolType.VLESS && VlessService.running
        val connected = isUp || isWgUp || vlessUp
        val sessionState = SessionStore.state

        // The session probe starts once a transport is up; startConnection resets it, so each
        // attempt starts its own probe.
        if (connected && !timedOut && sessionState == SessionState.UNKNOWN)
            SessionStore.start(requireContext().packageName)

        val noDataFailure = connected && sessionState == SessionState.FAILED
        val failed = noDataFailure || timedOut
        val transportOk = isWgUp || vlessUp
        // Data is confirmed only with a working transport, a session state of OK and no timeout;
        // for example a CONNECTED WireGuard tunnel with session FAILED counts as failed with
        // reason no_data.
        val dataOk = !timedOut && transportOk && connected && sessionState == SessionState.OK
        if (failed) noDataDetected = true
        if (dataOk) noDataDetected = false

        // reportStage drops repeats, so these calls report each stage once per attempt however
        // often updateUi runs.
        if (connected) reportStage("transport_up")
        if (transportOk) reportStage("handshake")
        if (dataOk) reportStage("data_ok")
        if (failed) reportStage(if (timedOut) "timeout" else "no_data")

        if ((dataOk || failed) && !sessionReported) {
            sessionReported = true
            // Time from the press to the first success or failure of this attempt.
            val duration = if (connectStartMs > 0) SystemClock.elapsedRealtime() - connectStartMs else 0L
            if (dataOk) {
                val region = regionLabel(selectedRegion ?: defaultRegion)
                val protocol = protocolLabel(protocolName())
                // The three SessionTracker fields are written together under its lock.
                synchronized(SessionTracker) {
                    SessionTracker.sessionStartMs = SystemClock.elapsedRealtime()
                    SessionTracker.regionLabel = region
                    SessionTracker.protocolLabel = protocol
                    Log.i("SessionTracker", "session up: $region / $protocol")
                }
            }
            Analytics.report(
                "connection_finished",
                mapOf(
                    "status" to if (dataOk) "ok" else "error",
                    "duration_ms" to duration,
                    "protocol" to protocolLabel(protocolName()),
                    "region" to regionLabel(selectedRegion ?: defaultRegion),
                    "reason" to when {
                        dataOk -> "ok"
                        timedOut -> "timeout"
                        else -> "no_data"
                    },
                ),
            )
        }
        // A final outcome ends the pending state and stops the timeout from firing later.
        if (dataOk || failed) cancelTimeout()

        if (failed) {
            Log.i("TunnelListFragment","failover check: autoMode=$autoMode proto=${ConnectionManager.getMode(requireContext())} transportSwitchTried=$transportSwitchTried regionFailoverTried=$regionFailoverTried regionId=$shownId timedOut=$timedOut tried=$triedRegions")
        }

        // The first failure in AUTO protocol mode switches transport once: after VLESS it goes
        // straight to WireGuard, otherwise it tries VLESS first; startConnection(false) keeps the
        // guards set.
        if (failed && ConnectionManager.getMode(requireContext()) == ProtocolMode.AUTO && !transportSwitchTried && shownId != null) {
            transportSwitchTried = true
            postToMain {
                val button = binding?.powerButton ?: return@postToMain
                startConnection(false)
                lifecycleScope.launch {
                    if (ConnectionManager.activeProtocol == ProtocolType.VLESS) connectServer(shownId, button)
                    else startVlessOrFallback(shownId, button)
                }
            }
        } else if (failed && autoMode && !regionFailoverTried) {
            regionFailoverTried = true
            postToMain {
                (shownId ?: selectedRegion)?.let { triedRegions.add(it) }
                // With every region tried, the failover stops and the screen stays in the failed
                // state.
                val next = serverInfos.firstOrNull { it.id !in triedRegions } ?: return@postToMain
                val button = binding?.powerButton ?: return@postToMain
                selectedRegion = next.id
                startConnection(false)
                lifecycleScope.launch { startVlessOrFallback(next.id, button) }
            }
        }

        // The provision lookup runs once per attempt on a plain thread, and only when the server
        // has a non-blank provision URL.
        if (dataOk && !regionFetched && shownId != null) {
            regionFetched = true
            val provisionUrl = serverInfos.firstOrNull { it.id == shownId }?.provisionUrl ?: ""
            if (!provisionUrl.isBlank()) {
                val appContext = requireContext().applicationContext
                Thread {
                    SessionTracker.fetchServerRegion(appContext, provisionUrl)
                }.start()
            }
        }

        // The protocol that actually carried data is stored per server.
        if (dataOk && shownId != null) {
            if (isWgUp) ConnectionManager.rememberProtocol(requireContext(), shownId, ProtocolType.WIREGUARD)
            if (vlessUp) ConnectionManager.rememberProtocol(requireContext(), shownId, ProtocolType.VLESS)
        }
        if (shownId != null) {
            b.serverFlag.text = ServerRepository.countryFlag(shownId)
            // In auto mode the label stays generic even when the flag shows the connected region.
            b.serverSelector.text = if (autoMode) getString(R.string.auto_server) else regionName(shownId)
        } else {
            b.serverFlag.text = "🌐"
            b.serverSelector.text = getString(R.string.auto_server)
        }
        // connectPending covers the gap between a press and the first tunnel state change.
        // cancelTimeout clears it, so a failed start drops back to the disconnected look.
        val connecting = !dataOk && !failed && (connectPending ||
            shownTunnel?.status == TunnelStatus.CONNECTING ||
            isUp || connected)

        // Priority is loading, then connected, then connecting, then disconnected; the same order
        // is used for the background, icon and chip.
        val tintRes = when {
            loading -> R.color.tunnel_accent_loading
            dataOk -> R.color.tunnel_accent_connected
            connecting -> R.color.tunnel_accent_connecting
            else -> R.color.tunnel_accent_disconnected
        }
        val tint = ContextCompat.getColor(requireContext(), tintRes)

        val bgRes = when {
            loading -> R.drawable.bg_power_disabled
            dataOk -> R.drawable.bg_power_on
            connecting -> R.drawable.bg_power_connecting
            else -> R.drawable.bg_power_off
        }
        // The tag caches the last background resource so the drawable is only set again when the
        // state changes.
        if (b.powerButton.tag != bgRes) {
            b.powerButton.setBackgroundResource(bgRes)
            b.powerButton.tag = bgRes
        }
        val elevationPx = resources.displayMetrics.density * 12f
        b.powerButton.elevation = if (loading) 0f else elevationPx
        // The shadow color setters exist only from API 28 (P) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !loading) {
            b.powerButton.outlineSpotShadowColor = tint
            b.powerButton.outlineAmbientShadowColor = tint
        }

        val showProgress = connecting && !loading
        b.powerIcon.visibility = if (showProgress) View.GONE else View.VISIBLE
        b.powerProgress.visibility = if (showProgress) View.VISIBLE else View.GONE

        val iconTintRes = when {
            loading -> R.color.tunnel_icon_loading
            dataOk || connecting -> R.color.tunnel_icon_on
            else -> R.color.tunnel_icon_off
        }
        b.powerIcon.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(requireContext(), iconTintRes),
        )

        b.statusDot.backgroundTintList = ColorStateList.valueOf(tint)

        val chipRes = when {
            loading -> R.color.tunnel_chip_loading
            dataOk -> R.color.tunnel_chip_connected
            connecting -> R.color.tunnel_chip_connecting
            else -> R.color.tunnel_chip_disconnected
        }
        b.statusChip.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(requireContext(), chipRes),
        )
        b.connectionStatus.setTextColor(tint)

        // A WireGuard tunnel that is up wins over VLESS when both report up.
        val activeProto = when {
            isWgUp || isUp -> ProtocolType.WIREGUARD
            vlessUp -> ProtocolType.VLESS
            else -> ProtocolType.NONE
        }
        val showProto = ConnectionManager.isProtocolShown(requireContext())
        // Load failure wins over everything, and the protocol suffix appears only on the connected
        // text and only when showing it is turned on.
        b.connectionStatus.text = when {
            loading && loadFailed -> getString(R.string.status_load_failed)
            loading -> getString(R.string.status_loading_servers)
            dataOk -> getString(R.string.status_connected) +
                if (showProto) when (activeProto) {
                    ProtocolType.WIREGUARD -> " · AWG"
                    ProtocolType.VLESS -> " · VLESS"
                    ProtocolType.NONE -> ""
                } else ""
            failed -> getString(R.string.status_no_data)
            connecting -> getString(R.string.status_connecting)
            else -> getString(R.string.status_disconnected)
        }
        b.statusHint.text = when {
            loading && loadFailed -> getString(R.string.status_hint_load_failed)
            loading -> getString(R.string.status_hint_loading)
            dataOk -> ""
            failed -> getString(R.string.status_hint_no_data)
            connecting -> getString(R.string.status_hint_connecting)
            else -> getString(R.string.status_hint_disconnected)
        }
    }

    /**
     * Does nothing when no attempt is pending; clearing connectPending lets updateUi fall back to
     * the disconnected look.
     */
    private fun cancelTimeout() {
        if (!connectPending && timeoutRunnable == null) return
        connectPending = false
        timeoutRunnable?.let { binding?.root?.removeCallbacks(it) }
        timeoutRunnable = null
    }

    /**
     * Main.immediate runs the action inline when already on the main thread; the job belongs to
     * the fragment's lifecycleScope and ends with it.
     */
    private fun postToMain(action: () -> Unit) {
        lifecycleScope.launch(Dispatchers.Main.immediate) { action() }
    }

    /**
     * While VLESS is active the VLESS server (or defaultRegion) is shown; in auto mode only a
     * tunnel that is up is shown; in manual mode the stored region wins over a tunnel that is up.
     */
    private fun selectedServerId(): String? = when {
        ConnectionManager.activeProtocol == ProtocolType.VLESS ->
            ConnectionManager.activeServerId ?: defaultRegion
        autoMode -> findUpServer()?.name
        else -> defaultRegion ?: findUpServer()?.name
    }

    /**
     * Resets every per-attempt flag and the session probe, then posts a fresh 15000 ms timeout and
     * repaints.
     */
    private fun startConnection(userPress: Boolean) {
        connectPending = true
        timedOut = false
        connectStartMs = SystemClock.elapsedRealtime()
        sessionReported = false
        stagesReported.clear()
        noDataDetected = false
        regionFetched = false
        // The shared session probe is reset so the previous attempt's result is not read for this
        // one.
        SessionStore.reset()

        // Only a user press (true) clears the failover guards and the tried regions. The 15000 ms
        // timeout runnable is posted whatever the flag is, so automatic retries get a fresh timeout too.
        if (userPress) {
            transportSwitchTried = false
            regionFailoverTried = false
            triedRegions.clear()
        }

        val view = binding?.root
        // Any earlier timeout is removed first, so at most one is pending at a time.
        timeoutRunnable?.let { view?.removeCallbacks(it) }
        val runnable = Runnable {
            timedOut = true
            updateUi()
        }
        timeoutRunnable = runnable
        view?.postDelayed(runnable, connectTimeoutMs)
        updateUi()
    }

    /**
     * Starts VLESS for the server when it has a VLESS config and the mode allows it, waits for the
     * service, and otherwise falls back to connectServer unless VLESS mode is pinned.
     */
    private suspend fun startVlessOrFallback(serverId: String, buttonView: View) {
        val context = requireContext()
        val mode = ConnectionManager.getMode(context)
        val preferVless = mode == ProtocolMode.VLESS
        val server = serverInfos.firstOrNull { it.id == serverId }
        // With no VLESS config for this server, a pinned VLESS mode ends the attempt. Any other
        // mode goes straight to WireGuard, as a pinned WireGuard mode always does.
        if (server?.vless == null || mode == ProtocolMode.WIREGUARD) {
            if (preferVless) {
                postToMain {
                    cancelTimeout()
                    updateUi()
                }
            } else {
                connectServer(serverId, buttonView)
            }
            return
        }
        // An exception from startVless counts the same as a false result.
        val started = runCatching {
            ConnectionManager.startVless(context, server)
        }.getOrDefault(false)
        if (!started) {
            if (preferVless) {
                postToMain {
                    cancelTimeout()
                    updateUi()
                }
            } else {
                connectServer(serverId, buttonView)
            }
            return
        }
        // Give VlessService a grace period to report that it is running.
        var waited = 0L
        // Polls every 250 ms for up to vlessStartGraceMs (6000 ms), which is at most 24 checks before
        // falling back.
        while (!VlessService.running && waited < vlessStartGraceMs) {
            delay(250L)
            waited += 250L
        }
        // After the grace period the VLESS state is cleared before any fallback, so WireGuard does
        // not start on top of a VLESS setup.
        if (!VlessService.running) {
            // The service may still come up between the two checks.
            if (VlessService.running) {
                context.startService(Intent(context, VlessService::class.java).setAction(VlessService.ACTION_STOP))
            }
            ConnectionManager.reset()
            if (preferVless) {
                Log.w("TunnelListFragment", "VLESS did not start for $serverId (pinned); not falling back")
                postToMain {
                    cancelTimeout()
                    updateUi()
                }
                return
            }
            Log.w("TunnelListFragment", "VLESS did not start for $serverId; falling back to WireGuard")
            connectServer(serverId, buttonView)
        }
    }

    /**
     * Only WireGuard and VLESS map to names; any other active protocol gives null.
     */
    private fun protocolName(): String? = when (ConnectionManager.activeProtocol) {
        ProtocolType.WIREGUARD -> "wireguard"
        ProtocolType.VLESS -> "vless"
        else -> null
    }

    private fun recordSession(event: String) {
        SessionTracker.record(event)
    }

    /**
     * A pinned mode reports the bare protocol and AUTO mode prefixes "auto:"; for example AUTO
     * with VLESS active gives "auto:vless", and VLESS mode with nothing active gives "vless".
     */
    private fun protocolLabel(protoStr: String?): String {
        val mode = ConnectionManager.getMode(requireContext())
        val isSpecific = mode == ProtocolMode.WIREGUARD || mode == ProtocolMode.VLESS
        val base = protoStr ?: if (mode == ProtocolMode.VLESS) "vless" else "wireguard"
        return if (isSpecific) base else "auto:$base"
    }

    /**
     * For example auto mode with "spain" gives "auto:spain", and a null region gives "none", or
     * "auto:none" in auto mode.
     */
    private fun regionLabel(region: String?): String {
        val r = region ?: "none"
        return if (autoMode) "auto:$r" else r
    }

    /**
     * Known ids map to string resources; any other id uses the repository's server name, or the id
     * itself when the server is not found.
     */
    private fun regionName(id: String): String = when (id) {
        "ru" -> getString(R.string.region_ru)
        "netherlands" -> getString(R.string.region_netherlands)
        "spain" -> getString(R.string.region_spain)
        "usa" -> getString(R.string.region_usa)
        "germany" -> getString(R.string.region_germany)
        "switzerland" -> getString(R.string.region_switzerland)
        "germany_old" -> getString(R.string.region_germany_old)
        else -> ServerRepository.servers.firstOrNull { it.id == id }?.name ?: id
    }

    /**
     * Set.add returns false for a stage already reported in this attempt, so each stage goes out
     * once until startConnection clears the set.
     */
    private fun reportStage(stage: String) {
        if (!stagesReported.add(stage)) return
        val elapsed = if (connectStartMs > 0) SystemClock.elapsedRealtime() - connectStartMs else 0L
        val region = selectedRegion ?: defaultRegion
        Analytics.report(
            "connection_stage",
            mapOf(
                "stage" to stage,
                "region" to regionLabel(region),
                "protocol" to protocolLabel(protocolName()),
                "elapsed_ms" to elapsed,
            ),
        )
    }
}
