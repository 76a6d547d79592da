/*
 * Picks the binding class for a view tree by its layout id and hands the data binding component
 * and root view to that class's constructor, which finds the views itself. The config naming
 * dialog, tunnel list, tunnel detail and detail peer layouts are known; any other layout gives
 * null.
 */
package org.amnezia.awg.databinding

import android.view.View
import androidx.databinding.DataBinderMapper
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import app.rednomadvpn.client.R

/** The app's layout-to-binding table; Application.onCreate registers it with DataBindingUtil. */
object AppBinderMapper : DataBinderMapper {
    override fun getDataBinder(component: DataBindingComponent?, root: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            R.layout.config_naming_dialog_fragment -> ConfigNamingDialogFragmentBinding(component, root)
            R.layout.tunnel_list_fragment -> TunnelListFragmentBindingImpl(component, root)
            R.layout.tunnel_detail_fragment -> TunnelDetailFragmentBindingImpl(component, root)
            R.layout.tunnel_detail_peer -> TunnelDetailPeerBindingImpl(component, root)
            else -> null
        }
}
