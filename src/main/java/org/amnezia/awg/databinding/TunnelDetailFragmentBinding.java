/*
 * Holds typed references to the views of the tunnel_detail_fragment layout, plus three layout
 * variables (a TunnelConfig, a TunnelDetailFragment and an ObservableTunnel) that the layout's
 * expressions can read. A caller gets an instance from a static inflate method, which builds a new
 * view tree, or from bind, which wraps a view tree that already exists. Both paths go through
 * ViewDataBinding with the same layout id, and the non-deprecated overloads pass DataBindingUtil's
 * default component. This class never assigns the variable fields itself; values come in through
 * the abstract setters that a concrete subclass implements, and the getters read them back.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.rednomadvpn.client.R;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import app.config.TunnelConfig;

import app.tunnel.ui.ObservableTunnel;

import org.amnezia.awg.fragment.TunnelDetailFragment;
import org.amnezia.awg.widget.ToggleSwitch;

/**
 * Abstract, so callers never construct it directly; the static factories return an instance of a
 * concrete subclass typed as this class.
 */
public abstract class TunnelDetailFragmentBinding extends ViewDataBinding {
    /**
     * Most settings appear as a pair of a Label view and a Text view with matching name prefixes.
     * When adding a setting, add both views, both fields and both constructor parameters together.
     */
    @NonNull
    public final TextView addressesLabel;

    @NonNull
    public final TextView addressesText;

    /**
     * A ConstraintLayout Barrier places itself at the outermost edge of the views it references,
     * so views that are constrained to it move with whichever of those views is widest or tallest.
     */
    @NonNull
    public final Barrier amneziaBarrier;

    @NonNull
    public final TextView applicationsLabel;

    @NonNull
    public final TextView applicationsText;

    @NonNull
    public final TextView contentPaddingAdditionLabel;

    @NonNull
    public final TextView contentPaddingAdditionText;

    @NonNull
    public final TextView cookieReplyPacketJunkSizeLabel;

    @NonNull
    public final TextView cookieReplyPacketJunkSizeText;

    @NonNull
    public final TextView disableCookiesLabel;

    @NonNull
    public final TextView disableCookiesText;

    @NonNull
    public final TextView dnsSearchDomainsLabel;

    @NonNull
    public final TextView dnsSearchDomainsText;

    @NonNull
    public final TextView dnsServersLabel;

    @NonNull
    public final TextView dnsServersText;

    @NonNull
    public final TextView headerProtectionKeyLabel;

    @NonNull
    public final TextView headerProtectionKeyText;

    @NonNull
    public final TextView initPacketJunkSizeLabel;

    @NonNull
    public final TextView initPacketJunkSizeText;

    @NonNull
    public final TextView initPacketMagicHeaderLabel;

    @NonNull
    public final TextView initPacketMagicHeaderText;

    @NonNull
    public final TextView interfaceNameLabel;

    @NonNull
    public final TextView interfaceNameText;

    /**
     * Typed as MaterialTextView rather than TextView, so the Material text attributes are
     * available on this reference without a cast.
     */
    @NonNull
    public final MaterialTextView interfaceTitle;

    @NonNull
    public final TextView junkPacketCountLabel;

    @NonNull
    public final TextView junkPacketCountText;

    @NonNull
    public final TextView junkPacketMaxSizeLabel;

    @NonNull
    public final TextView junkPacketMaxSizeText;

    @NonNull
    public final TextView junkPacketMinSizeLabel;

    @NonNull
    public final TextView junkPacketMinSizeText;

    @NonNull
    public final TextView keepaliveTimeoutLabel;

    @NonNull
    public final TextView keepaliveTimeoutText;

    @NonNull
    public final TextView listenPortLabel;

    /**
     * A second Barrier, which keeps alignment separate from amneziaBarrier so the two groups of
     * views can be laid out independently.
     */
    @NonNull
    public final Barrier listenPortMtuBarrier;

    @NonNull
    public final TextView listenPortText;

    @NonNull
    public final TextView maxHandshakeAttemptsLabel;

    @NonNull
    public final TextView maxHandshakeAttemptsText;

    @NonNull
    public final TextView mtuLabel;

    @NonNull
    public final TextView mtuText;

    /**
     * A LinearLayout places its children in a single row or column, in the order they were added.
     */
    @NonNull
    public final LinearLayout peersLayout;

    @NonNull
    public final TextView publicKeyLabel;

    @NonNull
    public final TextView publicKeyText;

    @NonNull
    public final TextView randomTrailersLabel;

    @NonNull
    public final TextView randomTrailersText;

    @NonNull
    public final TextView rejectAfterTimeLabel;

    @NonNull
    public final TextView rejectAfterTimeText;

    @NonNull
    public final TextView rekeyAfterTimeLabel;

    @NonNull
    public final TextView rekeyAfterTimeText;

    @NonNull
    public final TextView rekeyTimeoutLabel;

    @NonNull
    public final TextView rekeyTimeoutText;

    @NonNull
    public final TextView responsePacketJunkSizeLabel;

    @NonNull
    public final TextView responsePacketJunkSizeText;

    @NonNull
    public final TextView responsePacketMagicHeaderLabel;

    @NonNull
    public final TextView responsePacketMagicHeaderText;

    @NonNull
    public final TextView specialJunkI1Label;

    @NonNull
    public final TextView specialJunkI1Text;

    @NonNull
    public final TextView specialJunkI2Label;

    @NonNull
    public final TextView specialJunkI2Text;

    @NonNull
    public final TextView specialJunkI3Label;

    @NonNull
    public final TextView specialJunkI3Text;

    @NonNull
    public final TextView specialJunkI4Label;

    @NonNull
    public final TextView specialJunkI4Text;

    @NonNull
    public final TextView specialJunkI5Label;

    @NonNull
    public final TextView specialJunkI5Text;

    @NonNull
    public final TextView transportPacketJunkSizeLabel;

    @NonNull
    public final TextView transportPacketJunkSizeText;

    @NonNull
    public final TextView transportPacketMagicHeaderLabel;

    @NonNull
    public final TextView transportPacketMagicHeaderText;

    /**
     * The Material card that contains the detail views; it is kept as its own field so code can
     * reach the card view directly.
     */
    @NonNull
    public final MaterialCardView tunnelDetailCard;

    /**
     * ToggleSwitch comes from this program's widget package, not from the platform.
     */
    @NonNull
    public final ToggleSwitch tunnelSwitch;

    @NonNull
    public final TextView underloadPacketMagicHeaderLabel;

    @NonNull
    public final TextView underloadPacketMagicHeaderText;

    @Bindable
    protected TunnelConfig mConfig;

    /**
     * Layout variable of type TunnelDetailFragment. Like the other variables, it is protected so
     * that the implementing subclass can store the value passed to its setter.
     */
    @Bindable
    protected TunnelDetailFragment mFragment;

    /**
     * Layout variable holding the ObservableTunnel being shown; it is null until setTunnel
     * supplies a value.
     */
    @Bindable
    protected ObservableTunnel mTunnel;

    /**
     * The view parameters must arrive in exactly this order, because each one is stored in the
     * field of the same name. If two parameters of the same type were swapped, the code would
     * still compile but the fields would point at the wrong views.
     */
    public TunnelDetailFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
        TextView addressesLabel, TextView addressesText, Barrier amneziaBarrier,
        TextView applicationsLabel, TextView applicationsText, TextView contentPaddingAdditionLabel,
        TextView contentPaddingAdditionText, TextView cookieReplyPacketJunkSizeLabel,
        TextView cookieReplyPacketJunkSizeText, TextView disableCookiesLabel,
        TextView disableCookiesText, TextView dnsSearchDomainsLabel, TextView dnsSearchDomainsText,
        TextView dnsServersLabel, TextView dnsServersText, TextView headerProtectionKeyLabel,
        TextView headerProtectionKeyText, TextView initPacketJunkSizeLabel,
        TextView initPacketJunkSizeText, TextView initPacketMagicHeaderLabel,
        TextView initPacketMagicHeaderText, TextView interfaceNameLabel,
        TextView interfaceNameText, MaterialTextView interfaceTitle, TextView junkPacketCountLabel,
        TextView junkPacketCountText, TextView junkPacketMaxSizeLabel,
        TextView junkPacketMaxSizeText, TextView junkPacketMinSizeLabel,
        TextView junkPacketMinSizeText, TextView keepaliveTimeoutLabel,
        TextView keepaliveTimeoutText, TextView listenPortLabel, Barrier listenPortMtuBarrier,
        TextView listenPortText, TextView maxHandshakeAttemptsLabel,
        TextView maxHandshakeAttemptsText, TextView mtuLabel, TextView mtuText,
        LinearLayout peersLayout, TextView publicKeyLabel, TextView publicKeyText,
        TextView randomTrailersLabel, TextView randomTrailersText, TextView rejectAfterTimeLabel,
        TextView rejectAfterTimeText, TextView rekeyAfterTimeLabel, TextView rekeyAfterTimeText,
        TextView rekeyTimeoutLabel, TextView rekeyTimeoutText, TextView responsePacketJunkSizeLabel,
        TextView responsePacketJunkSizeText, TextView responsePacketMagicHeaderLabel,
        TextView responsePacketMagicHeaderText, TextView specialJunkI1Label,
        TextView specialJunkI1Text, TextView specialJunkI2Label, TextView specialJunkI2Text,
        TextView specialJunkI3Label, TextView specialJunkI3Text, TextView specialJunkI4Label,
        TextView specialJunkI4Text, TextView specialJunkI5Label, TextView specialJunkI5Text,
        TextView transportPacketJunkSizeLabel, TextView transportPacketJunkSizeText,
        TextView transportPacketMagicHeaderLabel, TextView transportPacketMagicHeaderText,
        MaterialCardView tunnelDetailCard, ToggleSwitch tunnelSwitch,
        TextView underloadPacketMagicHeaderLabel, TextView underloadPacketMagicHeaderText) {
        // ViewDataBinding keeps the component, the root view and the number of observed local
        // fields. The view fields are assigned only after this call, because Java requires the
        // super call to come first.
        super(_bindingComponent, _root, _localFieldCount);
        // Every view field is final, so this constructor is its only assignment point; after
        // construction the references never change.
        this.addressesLabel = addressesLabel;
        this.addressesText = addressesText;
        this.amneziaBarrier = amneziaBarrier;
        this.applicationsLabel = applicationsLabel;
        this.applicationsText = applicationsText;
        this.contentPaddingAdditionLabel = contentPaddingAdditionLabel;
        this.contentPaddingAdditionText = contentPaddingAdditionText;
        this.cookieReplyPacketJunkSizeLabel = cookieReplyPacketJunkSizeLabel;
        this.cookieReplyPacketJunkSizeText = cookieReplyPacketJunkSizeText;
        this.disableCookiesLabel = disableCookiesLabel;
        this.disableCookiesText = disableCookiesText;
        this.dnsSearchDomainsLabel = dnsSearchDomainsLabel;
        this.dnsSearchDomainsText = dnsSearchDomainsText;
        this.dnsServersLabel = dnsServersLabel;
        this.dnsServersText = dnsServersText;
        this.headerProtectionKeyLabel = headerProtectionKeyLabel;
        this.headerProtectionKeyText = headerProtectionKeyText;
        this.initPacketJunkSizeLabel = initPacketJunkSizeLabel;
        this.initPacketJunkSizeText = initPacketJunkSizeText;
        this.initPacketMagicHeaderLabel = initPacketMagicHeaderLabel;
        this.initPacketMagicHeaderText = initPacketMagicHeaderText;
        this.interfaceNameLabel = interfaceNameLabel;
        this.interfaceNameText = interfaceNameText;
        this.interfaceTitle = interfaceTitle;
        this.junkPacketCountLabel = junkPacketCountLabel;
        this.junkPacketCountText = junkPacketCountText;
        this.junkPacketMaxSizeLabel = junkPacketMaxSizeLabel;
        this.junkPacketMaxSizeText = junkPacketMaxSizeText;
        this.junkPacketMinSizeLabel = junkPacketMinSizeLabel;
        this.junkPacketMinSizeText = junkPacketMinSizeText;
        this.keepaliveTimeoutLabel = keepaliveTimeoutLabel;
        this.keepaliveTimeoutText = keepaliveTimeoutText;
        this.listenPortLabel = listenPortLabel;
        this.listenPortMtuBarrier = listenPortMtuBarrier;
        this.listenPortText = listenPortText;
        this.maxHandshakeAttemptsLabel = maxHandshakeAttemptsLabel;
        this.maxHandshakeAttemptsText = maxHandshakeAttemptsText;
        this.mtuLabel = mtuLabel;
        this.mtuText = mtuText;
        this.peersLayout = peersLayout;
        this.publicKeyLabel = publicKeyLabel;
        this.publicKeyText = publicKeyText;
        this.randomTrailersLabel = randomTrailersLabel;
        this.randomTrailersText = randomTrailersText;
        this.rejectAfterTimeLabel = rejectAfterTimeLabel;
        this.rejectAfterTimeText = rejectAfterTimeText;
        this.rekeyAfterTimeLabel = rekeyAfterTimeLabel;
        this.rekeyAfterTimeText = rekeyAfterTimeText;
        this.rekeyTimeoutLabel = rekeyTimeoutLabel;
        this.rekeyTimeoutText = rekeyTimeoutText;
        this.responsePacketJunkSizeLabel = responsePacketJunkSizeLabel;
        this.responsePacketJunkSizeText = responsePacketJunkSizeText;
        this.responsePacketMagicHeaderLabel = responsePacketMagicHeaderLabel;
        this.responsePacketMagicHeaderText = responsePacketMagicHeaderText;
        this.specialJunkI1Label = specialJunkI1Label;
        this.specialJunkI1Text = specialJunkI1Text;
        this.specialJunkI2Label = specialJunkI2Label;
        this.specialJunkI2Text = specialJunkI2Text;
        this.specialJunkI3Label = specialJunkI3Label;
        this.specialJunkI3Text = specialJunkI3Text;
        this.specialJunkI4Label = specialJunkI4Label;
        this.specialJunkI4Text = specialJunkI4Text;
        this.specialJunkI5Label = specialJunkI5Label;
        this.specialJunkI5Text = specialJunkI5Text;
        this.transportPacketJunkSizeLabel = transportPacketJunkSizeLabel;
        this.transportPacketJunkSizeText = transportPacketJunkSizeText;
        this.transportPacketMagicHeaderLabel = transportPacketMagicHeaderLabel;
        this.transportPacketMagicHeaderText = transportPacketMagicHeaderText;
        this.tunnelDetailCard = tunnelDetailCard;
        this.tunnelSwitch = tunnelSwitch;
        this.underloadPacketMagicHeaderLabel = underloadPacketMagicHeaderLabel;
        this.underloadPacketMagicHeaderText = underloadPacketMagicHeaderText;
    }

    /**
     * Abstract: the subclass decides how a new config is stored and how the bound views are
     * refreshed. Passing null is allowed by the annotation.
     */
    public abstract void setConfig(@Nullable TunnelConfig config);

    /**
     * Returns the mConfig field as it stands, which is null if no config has been set.
     */
    @Nullable
    public TunnelConfig getConfig() {
        return mConfig;
    }

    /**
     * Supplies the fragment variable. The storing and any refresh of views happen in the
     * subclass's implementation.
     */
    public abstract void setFragment(@Nullable TunnelDetailFragment fragment);

    /**
     * Reads mFragment directly, so the value may be null.
     */
    @Nullable
    public TunnelDetailFragment getFragment() {
        return mFragment;
    }

    /**
     * Supplies the tunnel variable; null is permitted.
     */
    public abstract void setTunnel(@Nullable ObservableTunnel tunnel);

    /**
     * Returns mTunnel without copying it, so the caller gets the same ObservableTunnel object that
     * was set.
     */
    @Nullable
    public ObservableTunnel getTunnel() {
        return mTunnel;
    }

    /**
     * With attachToRoot true, LayoutInflater adds the new view to root. With false, root only
     * supplies layout parameters, and the caller must add the returned binding's root view to the
     * hierarchy.
     */
    @NonNull
    public static TunnelDetailFragmentBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates to the four-argument overload, filling in DataBindingUtil's default component
        // so that callers need not pass one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Example: inflate(inflater) calls inflate(inflater, defaultComponent), which calls
     * inflateInternal with a null root and false, so the view is detached and has no parent layout
     * parameters.
     */
    @NonNull
    public static TunnelDetailFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view passed in must be the root of a tunnel_detail_fragment layout, because the layout
     * id is fixed when the call reaches the component overload below.
     */
    @NonNull
    public static TunnelDetailFragmentBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static TunnelDetailFragmentBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The layout resource id is what ties this binding class to tunnel_detail_fragment;
        // inflateInternal inflates that layout and returns the binding typed through the explicit
        // type argument.
        return ViewDataBinding.<TunnelDetailFragmentBinding>inflateInternal(inflater, R.layout.tunnel_detail_fragment, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static TunnelDetailFragmentBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        // A null root and attachToRoot false mean the returned view has no parent, so it must be
        // attached before it is shown.
        return ViewDataBinding.<TunnelDetailFragmentBinding>inflateInternal(inflater, R.layout.tunnel_detail_fragment, null, false, component);
    }

    @Deprecated
    @NonNull
    public static TunnelDetailFragmentBinding bind(@NonNull View view, @Nullable Object component) {
        // ViewDataBinding.bind returns a general binding type, so the result is cast to this
        // class; the layout id passed here picks this layout's binding.
        return (TunnelDetailFragmentBinding)bind(component, view, R.layout.tunnel_detail_fragment);
    }
}
