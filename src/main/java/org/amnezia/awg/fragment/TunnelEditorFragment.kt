package org.amnezia.awg.fragment

import app.tunnel.ui.ObservableTunnel

/** Edits the selected tunnel's config. */
class TunnelEditorFragment : BaseFragment() {
    override fun onTunnelChanged(tunnel: ObservableTunnel?) {}
}
