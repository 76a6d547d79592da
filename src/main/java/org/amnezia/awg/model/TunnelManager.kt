package org.amnezia.awg.model

import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModel
import app.config.TunnelConfig
import app.core.SettingsKeys
import app.settings.AppSettings
import app.storage.FileConfigStore
import app.tunnel.Backend
import app.tunnel.TunnelState
import app.tunnel.ui.ObservableTunnel
import app.tunnel.ui.TunnelStatus
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application
import org.amnezia.awg.databinding.TunnelList

/**
 * Keeps the tunnels: reads them from [configStore], creates them, changes their configs and brings
 * them up or down through the backend. The names of the tunnels that are up are kept in the
 * settings, so [restoreTunnels] can bring them back. The backend and the settings are the
 * Application's unless given.
 */
class TunnelManager(
    val configStore: FileConfigStore,
    private val backend: suspend () -> Backend = { Application.getBackend() },
    private val settings: () -> DataStore<Preferences> = { AppSettings.dataStore() },
) : ViewModel() {
    private val tunnels = CompletableDeferred<TunnelList>()

    /** Gives the tunnel list once [loadTunnels] has read it. */
    inner class Repository {
        suspend fun getTunnels(): TunnelList = tunnels.await()
    }

    val tunnelRepository = Repository()

    /** Reads the stored tunnels into the list, then marks those the backend has up. */
    suspend fun loadTunnels() {
        val list = TunnelList()
        withContext(Dispatchers.IO) { configStore.enumerate() }.sorted()
            .forEach { list.add(ObservableTunnel(this, it, null, TunnelState.DOWN)) }
        tunnels.complete(list)
        try {
            refreshStates(backend())
        } catch (e: Exception) {
            Log.e(TAG, "Could not read the running tunnels", e)
        }
    }

    /** Brings up the tunnels that were up when the set was last saved. */
    suspend fun restoreTunnels() {
        val names = settings().data.first()[SettingsKeys.enabledConfigsKey].orEmpty()
        tunnels.await().filter { it.name in names }.forEach {
            try {
                setTunnelState(it, TunnelState.UP)
            } catch (e: Exception) {
                Log.e(TAG, "Could not restore ${it.name}", e)
            }
        }
    }

    /** Stores a new tunnel and adds it to the list, down. */
    suspend fun create(name: String, config: TunnelConfig): ObservableTunnel {
        val list = tunnels.await()
        require(list.none { it.name == name }) { "Tunnel $name exists already" }
        withContext(Dispatchers.IO) { configStore.create(name, config) }
        return ObservableTunnel(this, name, config, TunnelState.DOWN).also { list.add(it) }
    }

    /** Gives the tunnel a new config, applied at once if it is up, and stores it. */
    suspend fun setTunnelConfig(tunnel: ObservableTunnel, config: TunnelConfig): TunnelConfig {
        if (tunnel.state == TunnelState.UP) backend().setState(TunnelState.UP, tunnel, config)
        withContext(Dispatchers.IO) { configStore.save(tunnel.name, config) }
        tunnel.onConfigChanged(config)
        return config
    }

    /** Brings the tunnel UP or DOWN, or TOGGLEs it, through the backend; returns its new state. */
    suspend fun setTunnelState(tunnel: ObservableTunnel, state: TunnelState): TunnelState {
        val backend = backend()
        val target = if (state == TunnelState.TOGGLE) {
            if (tunnel.state == TunnelState.UP) TunnelState.DOWN else TunnelState.UP
        } else {
            state
        }
        var config = tunnel.config
        if (target == TunnelState.UP) {
            if (config == null) {
                config = withContext(Dispatchers.IO) { configStore.load(tunnel.name) }
                tunnel.onConfigChanged(config)
            }
            tunnel.onStatusChanged(TunnelStatus.CONNECTING)
        }
        try {
            backend.setState(target, tunnel, config)
        } finally {
            val running = refreshStates(backend, tunnel)
            settings().edit { it[SettingsKeys.enabledConfigsKey] = running }
        }
        return tunnel.state
    }

    /** Sets every tunnel's state and status from what the backend has up; returns those names. */
    private suspend fun refreshStates(backend: Backend, vararg more: ObservableTunnel): Set<String> {
        val running = backend.runningTunnelNames()
        (tunnels.await() + more).forEach {
            val up = it.name in running
            it.onStateChanged(if (up) TunnelState.UP else TunnelState.DOWN)
            it.onStatusChanged(if (up) TunnelStatus.CONNECTED else TunnelStatus.DISCONNECTED)
        }
        return running
    }

    /** The fragment's static calls, forwarded to the Application's manager. */
    companion object {
        private const val TAG = "AmneziaWG/TunnelManager"

        private val instance: TunnelManager
            get() = checkNotNull(Application.instanceRef?.get()) { "The application is not started" }.tunnelManager

        suspend fun getTunnels(): TunnelList = instance.tunnelRepository.getTunnels()

        suspend fun setConfig(tunnel: ObservableTunnel, config: TunnelConfig): TunnelConfig =
            instance.setTunnelConfig(tunnel, config)

        suspend fun create(name: String, config: TunnelConfig): ObservableTunnel = instance.create(name, config)
    }
}
