package org.amnezia.awg

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import app.config.TunnelConfig
import app.core.SettingsKeys
import app.storage.FileConfigStore
import app.tunnel.DefaultBackend
import app.tunnel.DefaultBackendTest
import app.tunnel.TunnelState
import app.tunnel.VpnTunnelService
import app.tunnel.ui.TunnelStatus
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** Started as Android starts the app: the Application over the files an earlier run left. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DefaultBackendTest.SystemVpnBuilder::class])
class ApplicationTest {
    /** The app after a run that stored two tunnels, left "usa" up and turned the kernel module setting on. */
    class RestartedApplication : Application() {
        override fun attachBaseContext(context: Context) {
            super.attachBaseContext(context)
            ShadowVpnService.setPrepareResult(null)
            val store = FileConfigStore(this, false)
            store.create("netherlands", TunnelConfig.parse(CONFIG.byteInputStream()))
            store.create("usa", TunnelConfig.parse(CONFIG.byteInputStream()))
            // The earlier run's settings, written by a store that is closed before the app opens its own.
            val job = Job()
            val earlier = PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + job)) {
                File(filesDir, "datastore/settings.preferences_pb")
            }
            runBlocking {
                earlier.edit {
                    it[SettingsKeys.enabledConfigsKey] = setOf("usa")
                    it[SettingsKeys.kernelModuleKey] = true
                }
                job.cancel()
                job.join()
            }
        }
    }

    @Test
    @Config(application = RestartedApplication::class)
    fun startLoadsTheStoredTunnelsAndRestoresTheOneThatWasUp() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Android runs the VPN service that the backend asks for.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        val service = Robolectric.buildService(VpnTunnelService::class.java, shadowOf(app).nextStartedService)
        service.create().startCommand(0, 1)

        val tunnels = runBlocking { app.tunnelManager.tunnelRepository.getTunnels() }
        assertEquals(listOf("netherlands", "usa"), tunnels.map { it.name })
        waitFor { tunnels[1].status == TunnelStatus.CONNECTED }
        assertEquals(listOf(TunnelState.DOWN, TunnelState.UP), tunnels.map { it.state })
        // The kernel module setting is on, but this machine has no module: the default backend runs.
        assertTrue(app.backend is DefaultBackend)
        service.destroy()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    companion object {
        val CONFIG = """
            [Interface]
            PrivateKey = ${"A".repeat(43)}=
            Address = 10.8.0.2/32
            [Peer]
            PublicKey = ${"B".repeat(43)}=
            AllowedIPs = 0.0.0.0/0
            Endpoint = 127.0.0.1:51820
        """.trimIndent()
    }
}
