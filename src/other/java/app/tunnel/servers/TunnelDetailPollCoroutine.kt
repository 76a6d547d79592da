/*
 * Refreshes a tunnel's details once, or, when repeated, every second until the fragment clears
 * pollingEnabled, which is checked before each refresh.
 */
package app.tunnel.servers

import org.amnezia.awg.fragment.TunnelDetailFragment
import kotlinx.coroutines.delay

internal suspend fun pollTunnelDetail(fragment: TunnelDetailFragment, repeated: Boolean) {
        if (repeated) {
            while (fragment.pollingEnabled) {
                fragment.refreshDetails()
                delay(1000)
            }
        } else {
            fragment.refreshDetails()
        }
}
