/*
 * Binds one PeerConfig, set as the item variable, to the rows of the peer detail layout: public
 * key, a placeholder for the pre-shared key, allowed IPs, endpoint and persistent keepalive. Each
 * row is hidden when it has no value. Setting the item marks the binding dirty and asks for a
 * rebind, and nothing inside the peer is observed.
 */
package org.amnezia.awg.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import app.rednomadvpn.client.R;

import app.config.PeerConfig;

/** Binding of tunnel_detail_peer: one peer's values (rows without a value are hidden). */
public class TunnelDetailPeerBindingImpl extends TunnelDetailPeerBinding {
    /** BR id of the item variable. */
    private static final int BR_ITEM = 25;

    /**
     * Slot of each view id in the array mapBindings fills. The base constructor takes slots 1 to
     * 15 in this order, and the count at the constructor is 16: slot 0 plus these.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.allowed_ips_label, 1);
        sViewsWithIds.put(R.id.allowed_ips_text, 2);
        sViewsWithIds.put(R.id.endpoint_label, 3);
        sViewsWithIds.put(R.id.endpoint_text, 4);
        sViewsWithIds.put(R.id.latest_handshake_label, 5);
        sViewsWithIds.put(R.id.latest_handshake_text, 6);
        sViewsWithIds.put(R.id.peer_title, 7);
        sViewsWithIds.put(R.id.persistent_keepalive_label, 8);
        sViewsWithIds.put(R.id.persistent_keepalive_text, 9);
        sViewsWithIds.put(R.id.pre_shared_key_label, 10);
        sViewsWithIds.put(R.id.pre_shared_key_text, 11);
        sViewsWithIds.put(R.id.public_key_label, 12);
        sViewsWithIds.put(R.id.public_key_text, 13);
        sViewsWithIds.put(R.id.transfer_label, 14);
        sViewsWithIds.put(R.id.transfer_text, 15);
    }

    /**
     * Starts true so the pass requested by the constructor runs; it is read and written only under
     * this object's lock.
     */
    private boolean mDirty = true;

    public TunnelDetailPeerBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 16, null, sViewsWithIds));
    }

    private TunnelDetailPeerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero observable field slots, which is why onFieldChange never has a change to handle.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[6]
            , (com.google.android.material.textview.MaterialTextView) bindings[7]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[15]
            );
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirty = true;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirty;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // A value that is not a PeerConfig fails the cast for the item id.
        if (variableId != BR_ITEM) return false;
        setItem((PeerConfig) variable);
        return true;
    }

    @Override
    public void setItem(@Nullable PeerConfig item) {
        // The peer is not observed, so edits made inside the same PeerConfig show only after
        // another setItem or invalidateAll.
        mItem = item;
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Cleared first, so a setItem during the pass marks the binding dirty again and is not
            // lost.
            mDirty = false;
        }
        PeerConfig peer = mItem;
        // With no item, every row is hidden, since each value below is null.
        row(publicKeyLabel, publicKeyText, peer == null ? null : peer.getPublicKey());
        // Shows the fixed detail_psk_set text whenever a pre-shared key exists, never the key
        // itself; publicKeyText is used only to reach the app resources.
        row(preSharedKeyLabel, preSharedKeyText, peer == null || peer.getPreSharedKey() == null ? null : publicKeyText.getResources().getString(R.string.detail_psk_set));
        // Allowed IPs join into one comma-separated line, so items a and b give "a, b"; an empty
        // list hides the row.
        row(allowedIpsLabel, allowedIpsText, peer == null ? null : join(peer.getAllowedIps()));
        row(endpointLabel, endpointText, peer == null ? null : peer.getEndpoint());
        row(persistentKeepaliveLabel, persistentKeepaliveText, peer == null ? null : peer.getPersistentKeepalive());
    }

    /** Shows value in text (and its label), or hides both when there is none. */
    private static void row(TextView label, TextView text, @Nullable Object value) {
        String shown = value == null ? "" : value.toString();
        text.setText(shown);
        // Null or empty text hides label and value together with GONE, so the row takes no space.
        int visibility = shown.isEmpty() ? View.GONE : View.VISIBLE;
        label.setVisibility(visibility);
        text.setVisibility(visibility);
    }

    private static String join(@Nullable java.util.List<?> items) {
        if (items == null) return null;
        StringBuilder out = new StringBuilder();
        for (Object item : items) {
            if (out.length() > 0) out.append(", ");
            // InetAddress items show their bare address through getHostAddress; any other item
            // uses its toString.
            out.append(item instanceof java.net.InetAddress ? ((java.net.InetAddress) item).getHostAddress() : item);
        }
        return out.toString();
    }
}
