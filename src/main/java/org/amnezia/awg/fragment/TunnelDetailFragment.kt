package org.amnezia.awg.fragment

import app.tunnel.ui.ObservableTunnel

/** The selected tunnel's details. */
class TunnelDetailFragment : BaseFragment() {
    override fun onTunnelChanged(tunnel: ObservableTunnel?) {}
}
