/*
 * Brings a stored tunnel up and down through TunnelManager and DefaultBackend, with Robolectric
 * playing the system. The SystemVpnBuilder shadow replaces VpnService.Builder.establish and keeps
 * the config the backend built, so the test can inspect it afterwards. VpnTunnelService is started
 * by the test itself from the Intent the backend sends. The toggle waits on that service, so the
 * service must be started while the toggle call is still pending. Both the address and route list
 * and the DNS and MTU settings are checked against CONFIG.
 */
package app.tunnel

import android.content.Context
import android.content.Intent
import android.net.LinkAddress
import android.net.RouteInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import app.config.TunnelConfig
import app.core.SettingsKeys
import app.storage.FileConfigStore
import app.tunnel.ui.TunnelStatus
import com.android.internal.net.VpnConfig
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.amnezia.awg.model.TunnelManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DefaultBackendTest.SystemVpnBuilder::class])
class DefaultBackendTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The system's side of establish(): keeps what the builder was given and hands back a file as the tun fd. */
    @Implements(VpnService.Builder::class)
    class SystemVpnBuilder {
        // Robolectric injects the real builder being shadowed, whose private fields are read
        // below.
        @RealObject
        private lateinit var builder: VpnService.Builder

        @Implementation
        fun establish(): ParcelFileDescriptor? {
            // Returning null is how establish reports that the interface could not be opened.
            if (refuse) return null
            // The builder holds addresses and routes in fields apart from mConfig. They are copied
            // into the kept config so the assertions can read all of them from one object.
            established = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig").apply {
                addresses = ReflectionHelpers.getField<List<LinkAddress>>(builder, "mAddresses")
                routes = ReflectionHelpers.getField<List<RouteInfo>>(builder, "mRoutes")
            }
            val tun = File.createTempFile("tun", null)
            // Returns a read-write descriptor on a fresh temporary file, so the backend receives a
            // valid descriptor.
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
        }

        /** The system checks an app it is asked to disallow through the package service; this asks the package manager. */
        @Implementation
        @Suppress("unused")
        fun verifyApp(packageName: String) {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // so disallowing such an app fails here as it does on a device.
            ApplicationProvider.getApplicationContext<Context>().packageManager.getApplicationInfo(packageName, 0)
        }

        companion object {
            /**
             * Kept in the companion so the test can read it after the shadow instance is gone.
             * Nothing resets it between tests.
             */
            var established: VpnConfig? = null

            /** The system refuses to open the interface, as when another VPN app took over. */
            var refuse = false
        }
    }

    @Test
    fun toggleBringsTheStoredTunnelUpInTheVpnServiceAndDown() = runBlocking {
        // A null prepare result means VpnService.prepare reports that consent was already given,
        // so no consent screen is needed.
        ShadowVpnService.setPrepareResult(null)
        val settings = PreferenceDataStoreFactory.create { File(context.filesDir, "test.preferences_pb") }
        val store = FileConfigStore(context, false)
        val backend = DefaultBackend(context)
        // This first manager only writes tunnel "nl" into the store.
        TunnelManager(store, { backend }, { settings }).run {
            loadTunnels()
            create("nl", TunnelConfig.parse(CONFIG.byteInputStream()))
        }
        // A second manager reads the tunnel back from the store.
        val manager = TunnelManager(store, { backend }, { settings })
        manager.loadTunnels()
        val tunnel = manager.tunnelRepository.getTunnels().single()

        // Toggling suspends until the service is up, so it runs in its own coroutine.
        val up = async { tunnel.setState(TunnelState.TOGGLE) }
        // Robolectric only records startService; the test starts the service as the system would.
        Robolectric.buildService(VpnTunnelService::class.java, startedService()).create().startCommand(0, 1)
        assertEquals(TunnelState.UP, up.await())
        assertEquals(TunnelStatus.CONNECTED, tunnel.status)
        with(SystemVpnBuilder.established!!) {
            assertEquals(listOf("10.8.0.2/32"), addresses.map { it.toString() })
            assertEquals(listOf("0.0.0.0/0", "10.20.0.0/16"), routes.map { it.destination.toString() })
            assertEquals(listOf("1.1.1.1") to 1380, dnsServers to mtu)
        }
        // While the tunnel is up, its name is recorded in the enabled-configs setting.
        assertEquals(setOf("nl"), settings.data.first()[SettingsKeys.enabledConfigsKey])

        // Toggling down needs no service start, so it can be awaited directly.
        assertEquals(TunnelState.DOWN, tunnel.setState(TunnelState.TOGGLE))
        assertEquals(TunnelStatus.DISCONNECTED, tunnel.status)
        assertEquals(emptySet<String>(), backend.runningTunnelNames())
    }

    private suspend fun startedService(): Intent = withTimeout(5000) {
        // Polls every 10 ms for the backend's startService Intent. After 5 s withTimeout throws,
        // which fails the test.
        var intent: Intent? = null
        while (intent == null) {
            delay(10)
            intent = shadowOf(context as android.app.Application).nextStartedService
        }
        intent
    }

    private companion object {
        val CONFIG = """
            [Interface]
            PrivateKey = ${"A".repeat(43)}=
            Address = 10.8.0.2/32
            DNS = 1.1.1.1
            MTU = 1380
            Jc = 4
            [Peer]
            PublicKey = ${"B".repeat(43)}=
            AllowedIPs = 0.0.0.0/0, 10.20.30.40/16
            Endpoint = 192.0.2.1:51820
        """.trimIndent()
    }
}
