/*
 * Holds typed references to the views of the tunnel_detail_peer layout and one layout variable,
 * item, of type PeerConfig. Instances come from the static inflate or bind factories, which pass
 * the tunnel_detail_peer layout id to ViewDataBinding, and a concrete subclass implements setItem.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.rednomadvpn.client.R;

import com.google.android.material.textview.MaterialTextView;

import app.config.PeerConfig;

/**
 * Abstract: the factories return an instance of a subclass that implements setItem.
 */
public abstract class TunnelDetailPeerBinding extends ViewDataBinding {
    /**
     * Each peer setting is shown as a Label view paired with a Text view; fields, constructor
     * parameters and assignments all follow that pairing.
     */
    @NonNull
    public final TextView allowedIpsLabel;

    @NonNull
    public final TextView allowedIpsText;

    @NonNull
    public final TextView endpointLabel;

    @NonNull
    public final TextView endpointText;

    @NonNull
    public final TextView latestHandshakeLabel;

    @NonNull
    public final TextView latestHandshakeText;

    /**
     * A MaterialTextView, unlike the plain TextView fields.
     */
    @NonNull
    public final MaterialTextView peerTitle;

    @NonNull
    public final TextView persistentKeepaliveLabel;

    @NonNull
    public final TextView persistentKeepaliveText;

    @NonNull
    public final TextView preSharedKeyLabel;

    @NonNull
    public final TextView preSharedKeyText;

    @NonNull
    public final TextView publicKeyLabel;

    @NonNull
    public final TextView publicKeyText;

    @NonNull
    public final TextView transferLabel;

    @NonNull
    public final TextView transferText;

    /**
     * The only layout variable here; it is null until setItem provides a PeerConfig.
     */
    @Bindable
    protected PeerConfig mItem;

    /**
     * Each final view field is set once here, from the parameter in the same position, so the
     * order of parameters must match the views.
     */
    public TunnelDetailPeerBinding(Object _bindingComponent, View _root, int _localFieldCount,
        TextView allowedIpsLabel, TextView allowedIpsText, TextView endpointLabel,
        TextView endpointText, TextView latestHandshakeLabel, TextView latestHandshakeText,
        MaterialTextView peerTitle, TextView persistentKeepaliveLabel,
        TextView persistentKeepaliveText, TextView preSharedKeyLabel, TextView preSharedKeyText,
        TextView publicKeyLabel, TextView publicKeyText, TextView transferLabel,
        TextView transferText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.allowedIpsLabel = allowedIpsLabel;
        this.allowedIpsText = allowedIpsText;
        this.endpointLabel = endpointLabel;
        this.endpointText = endpointText;
        this.latestHandshakeLabel = latestHandshakeLabel;
        this.latestHandshakeText = latestHandshakeText;
        this.peerTitle = peerTitle;
        this.persistentKeepaliveLabel = persistentKeepaliveLabel;
        this.persistentKeepaliveText = persistentKeepaliveText;
        this.preSharedKeyLabel = preSharedKeyLabel;
        this.preSharedKeyText = preSharedKeyText;
        this.publicKeyLabel = publicKeyLabel;
        this.publicKeyText = publicKeyText;
        this.transferLabel = transferLabel;
        this.transferText = transferText;
    }

    /**
     * Abstract; the subclass stores the PeerConfig and updates the bound views. Null is permitted.
     */
    public abstract void setItem(@Nullable PeerConfig item);

    /**
     * Returns mItem as it is currently held, which may be null.
     */
    @Nullable
    public PeerConfig getItem() {
        return mItem;
    }

    /**
     * Same attachToRoot rules as LayoutInflater: when true, the new view is added to root.
     */
    @NonNull
    public static TunnelDetailPeerBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Example: inflate(inflater) leads to inflateInternal with a null root and false, so the
     * returned view is detached.
     */
    @NonNull
    public static TunnelDetailPeerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must be the root of a tunnel_detail_peer layout.
     */
    @NonNull
    public static TunnelDetailPeerBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static TunnelDetailPeerBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The layout id fixes which layout this binding inflates.
        return ViewDataBinding.<TunnelDetailPeerBinding>inflateInternal(inflater, R.layout.tunnel_detail_peer, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static TunnelDetailPeerBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        // With a null root, the view is created without parent layout parameters.
        return ViewDataBinding.<TunnelDetailPeerBinding>inflateInternal(inflater, R.layout.tunnel_detail_peer, null, false, component);
    }

    @Deprecated
    @NonNull
    public static TunnelDetailPeerBinding bind(@NonNull View view, @Nullable Object component) {
        // Casts the general ViewDataBinding result to this class.
        return (TunnelDetailPeerBinding)bind(component, view, R.layout.tunnel_detail_peer);
    }
}
