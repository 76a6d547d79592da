/*
 * Brings a tunnel up or down and reports any failure to the user. The connect watchdog starts only
 * after setStatus returns without throwing, and it runs in the fragment's lifecycle scope so it
 * ends with the fragment. Any Throwable becomes a localized up or down error message.
 */
package app.tunnel.servers

import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch
import app.rednomadvpn.client.R
import org.amnezia.awg.fragment.BaseFragment
import app.tunnel.ui.ObservableTunnel
import u6.TunnelState
import app.core.ErrorMessages

private const val TAG = "AmneziaWG/BaseFragment"

internal suspend fun switchProtocol(
    tunnel: ObservableTunnel,
    up: Boolean,
    fragment: BaseFragment,
    activity: FragmentActivity,
) {
        try {
            tunnel.setStatus(if (up) TunnelState.UP else TunnelState.DOWN)
            if (up) {
                fragment.lifecycleScope.launch { runWatchdog(tunnel, fragment) }
            }
        } catch (e: Throwable) {
            val error = ErrorMessages.describe(e)
            val errorMessage = activity.getString(if (up) R.string.error_up else R.string.error_down, error)
            // A Snackbar needs the fragment's view, so when the view is gone the message is shown
            // as a Toast on the activity.
            if (fragment.view != null)
                Snackbar.make(fragment.view!!, errorMessage, Snackbar.LENGTH_LONG).show()
            else
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()
            Log.e(TAG, errorMessage, e)
        }
}
