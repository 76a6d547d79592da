package org.amnezia.awg

import android.os.Looper
import app.tunnel.VpnTunnelService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays the system's part until [condition] holds: runs the main looper (moving the clock on by
 * [step] each round) and starts each [VpnTunnelService] the app asks for, adding it to [services].
 */
fun pumpUntil(
    app: Application,
    services: MutableList<ServiceController<VpnTunnelService>>,
    step: Duration = Duration.ZERO,
    timeoutMs: Long = 30_000,
    condition: () -> Boolean,
) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(step)
        shadowOf(app).nextStartedService?.let {
            if (it.component?.className == VpnTunnelService::class.java.name) {
                services += Robolectric.buildService(VpnTunnelService::class.java, it).create().startCommand(0, 1)
            }
        }
        Thread.sleep(10)
    }
}
