package org.amnezia.awg.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.tunnel.ui.ObservableTunnel
import org.amnezia.awg.databinding.TunnelDetailFragmentBinding
import org.amnezia.awg.databinding.TunnelDetailPeerBinding

/** The selected tunnel: its interface values, one block per peer, and a switch to bring it up or down. */
class TunnelDetailFragment : BaseFragment() {
    private var binding: TunnelDetailFragmentBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val newBinding = TunnelDetailFragmentBinding.inflate(inflater, container, false)
        newBinding.fragment = this
        // The switch shows the state it asks for; the tunnel's state then sets it back through the binding.
        newBinding.tunnelSwitch.setOnClickListener { toggleTunnelFromView(it, newBinding.tunnelSwitch.isChecked) }
        binding = newBinding
        return newBinding.root
    }

    override fun onResume() {
        super.onResume()
        // Also after the editor: the config may have changed.
        onTunnelChanged(getActiveTunnel())
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onTunnelChanged(tunnel: ObservableTunnel?) {
        val b = binding ?: return
        b.tunnel = tunnel
        b.config = tunnel?.config
        b.peersLayout.removeAllViews()
        tunnel?.config?.peers?.forEach { peer ->
            TunnelDetailPeerBinding.inflate(layoutInflater, b.peersLayout, true).apply {
                item = peer
                executePendingBindings()
            }
        }
        b.executePendingBindings()
    }
}
