/*
 * Copies an edit from a bound view back into its item, choosing the branch by kind. Kinds 0 to 4
 * read text fields of a peer binding, 5 handles the peer's checkbox, and any other value reads an
 * app list row's checkbox. Each branch writes through mItem and then signals the changed property
 * so bound views refresh; a null mItem changes nothing.
 */
package org.amnezia.awg.databinding

import androidx.databinding.InverseBindingListener
import androidx.databinding.ViewDataBinding
import androidx.databinding.adapters.TextViewBindingAdapter
import config.IpListUtils
import model.AllowedIpsMode
import model.PeerItem

class TunnelEditorInverseListener(val binding: ViewDataBinding, val kind: Int) : InverseBindingListener {
    // The numbers passed to notifyPropertyChanged are generated BR field ids.
    override fun onChange() {
        // Kinds 0 to 5 need binding to be a TunnelEditorPeerBindingImpl and any other kind an
        // AppListItemBindingImpl; a mismatch throws ClassCastException at the cast.
        when (kind) {
            0 -> {
                val biz = binding as TunnelEditorPeerBindingImpl
                // Allowed IPs go through setAllowedIps, not a field write followed by
                // notifyPropertyChanged as in the other text branches.
                biz.mItem?.setAllowedIps(TextViewBindingAdapter.getTextString(biz.allowedIpsText))
            }
            1 -> {
                val biz = binding as TunnelEditorPeerBindingImpl
                biz.mItem?.let {
                    it.endpoint = TextViewBindingAdapter.getTextString(biz.endpointText)
                    it.notifyPropertyChanged(12)
                }
            }
            2 -> {
                val biz = binding as TunnelEditorPeerBindingImpl
                biz.mItem?.let {
                    it.persistentKeepalive = TextViewBindingAdapter.getTextString(biz.persistentKeepaliveText)
                    it.notifyPropertyChanged(36)
                }
            }
            3 -> {
                val biz = binding as TunnelEditorPeerBindingImpl
                biz.mItem?.let {
                    it.preSharedKey = TextViewBindingAdapter.getTextString(biz.preSharedKeyText)
                    it.notifyPropertyChanged(37)
                }
            }
            4 -> {
                val biz = binding as TunnelEditorPeerBindingImpl
                biz.mItem?.let {
                    it.publicKey = TextViewBindingAdapter.getTextString(biz.publicKeyText)
                    it.notifyPropertyChanged(39)
                }
            }
            5 -> {
                val biz = binding as TunnelEditorPeerBindingImpl
                val isChecked = biz.selectedCheckbox.isChecked
                val item = biz.mItem
                if (item != null) {
                    val ips = item.ips
                    val excludedIps = PeerItem.IPV4_PUBLIC_NETWORKS
                    val excludePublicNetworksIps = PeerItem.IPV4_WILDCARD
                    val currentMode = item.mode
                    // Acts only when the mode is one of the two IPv4 modes and the checkbox
                    // disagrees with it: checked while CONTAINS_IPV4_WILDCARD, or unchecked while
                    // CONTAINS_IPV4_PUBLIC_NETWORKS.
                    if ((currentMode == AllowedIpsMode.CONTAINS_IPV4_PUBLIC_NETWORKS ||
                        currentMode == AllowedIpsMode.CONTAINS_IPV4_WILDCARD) && isChecked != (currentMode == AllowedIpsMode.CONTAINS_IPV4_PUBLIC_NETWORKS)) {
                        // Checking swaps wildcard entries for the public-network entries;
                        // unchecking swaps them back.
                        val oldReplaceSet: Collection<String> = if (isChecked) {
                            excludePublicNetworksIps
                        } else {
                            excludedIps
                        }
                        val newReplaceSet: Collection<String> = if (isChecked) {
                            excludedIps
                        } else {
                            excludePublicNetworksIps
                        }

                        // The first entry of the old set is replaced by the whole new set; later ones are dropped.
                        var replaced = false
                        // Example: entries A, W1, W2 with W1 and W2 in the old set become A
                        // followed by the whole new set. toMutableSet then drops repeats and keeps
                        // first-seen order.
                        val allowedIps = listOf(*IpListUtils.delimiter.split(item.allowedIpsText))
                            .flatMap {
                                if (oldReplaceSet.contains(it)) {
                                    val retset = if (!replaced) newReplaceSet else emptySet()
                                    replaced = true
                                    retset
                                } else {
                                    listOf(it)
                                }
                            }.toMutableSet()

                        // removeAll takes the item's ips out even if they were listed before
                        // checking.
                        if (isChecked)
                            allowedIps.addAll(ips)
                        else
                            allowedIps.removeAll(ips)

                        item.setAllowedIps(IpListUtils.join(allowedIps))
                        // The mode now matches the checkbox, so a repeated onChange with the same
                        // state fails the check above and does nothing.
                        item.mode =
                            if (isChecked)
                                AllowedIpsMode.CONTAINS_IPV4_PUBLIC_NETWORKS
                            else
                                AllowedIpsMode.CONTAINS_IPV4_WILDCARD
                        item.notifyPropertyChanged(3)
                        item.notifyPropertyChanged(14)
                    }
                }
            }
            else -> {
                val biz = binding as AppListItemBindingImpl
                biz.mItem?.let {
                    it.enabled = biz.selectedCheckbox.isChecked
                    it.notifyPropertyChanged(46)
                }
            }
        }
    }
}
