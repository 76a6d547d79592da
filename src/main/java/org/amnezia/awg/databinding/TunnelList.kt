/*
 * Keeps the tunnels in a plain list and reports each change to the registered data-binding
 * callbacks, right after it happens, with its index and a count of 1. The inherited add, remove
 * and clear build on these overrides, so they report too.
 */
package org.amnezia.awg.databinding

import androidx.databinding.ObservableList
import app.tunnel.ui.ObservableTunnel
import java.util.concurrent.CopyOnWriteArrayList
import androidx.databinding.ObservableList.OnListChangedCallback as Callback

/** The manager's tunnels, as a list that tells its observers about inserts, removals and replacements. */
class TunnelList : AbstractMutableList<ObservableTunnel>(), ObservableList<ObservableTunnel> {
    private val items = ArrayList<ObservableTunnel>()
    /**
     * Copy-on-write, so a callback may add or remove callbacks while it is being notified.
     */
    private val callbacks = CopyOnWriteArrayList<Callback<ObservableList<ObservableTunnel>>>()

    override val size: Int get() = items.size

    override fun get(index: Int): ObservableTunnel = items[index]

    override fun add(index: Int, element: ObservableTunnel) {
        items.add(index, element)
        callbacks.forEach { it.onItemRangeInserted(this, index, 1) }
    }

    override fun removeAt(index: Int): ObservableTunnel =
        items.removeAt(index).also { callbacks.forEach { it.onItemRangeRemoved(this, index, 1) } }

    /**
     * Returns the replaced element; a replacement is reported as a change, not as a removal plus
     * an insert.
     */
    override fun set(index: Int, element: ObservableTunnel): ObservableTunnel =
        items.set(index, element).also { callbacks.forEach { it.onItemRangeChanged(this, index, 1) } }

    @Suppress("UNCHECKED_CAST")
    override fun addOnListChangedCallback(callback: Callback<out ObservableList<ObservableTunnel>>) {
        callbacks += callback as Callback<ObservableList<ObservableTunnel>>
    }

    override fun removeOnListChangedCallback(callback: Callback<out ObservableList<ObservableTunnel>>) {
        callbacks.remove(callback)
    }
}
