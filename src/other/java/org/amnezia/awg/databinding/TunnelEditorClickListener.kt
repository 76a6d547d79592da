/*
 * Forwards every click to fragment.onViewClicked with true; fragment must be set before any click
 * arrives.
 */
package org.amnezia.awg.databinding

import android.view.View
import org.amnezia.awg.fragment.TunnelEditorFragment

class TunnelEditorClickListener : View.OnClickListener {
    lateinit var fragment: TunnelEditorFragment

    override fun onClick(view: View) {
        fragment.onViewClicked(view, true)
    }
}
