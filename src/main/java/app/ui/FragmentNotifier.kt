/*
 * Forwards each registry notification to the BaseFragment's onTunnelChanged with arg2 as the
 * tunnel. The int argument is ignored.
 */
package app.ui

import androidx.databinding.CallbackRegistry
import app.tunnel.ui.ObservableTunnel
import org.amnezia.awg.fragment.BaseFragment

class FragmentNotifier : CallbackRegistry.NotifierCallback<Any?, Any?, Any?>() {
	override fun onNotifyCallback(callback: Any?, sender: Any?, arg: Int, arg2: Any?) {
		(callback as BaseFragment).onTunnelChanged(arg2 as ObservableTunnel?)
	}
}
