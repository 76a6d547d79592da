/*
 * Binds the tunnel detail layout to three variables: an ObservableTunnel, a TunnelConfig and the
 * fragment. Setting the tunnel or the config marks the binding dirty and asks for a rebind, and
 * the tunnel is also watched through observable slot 0, so its own changes mark it dirty too. A
 * bind pass then sets the switch from the tunnel's state and fills each interface row from the
 * config's interface section, hiding label and value together when a value is missing or empty.
 * One dirty flag covers everything, so every pass rewrites every row it handles.
 */
package org.amnezia.awg.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import app.rednomadvpn.client.R;

import app.config.InterfaceConfig;
import app.config.TunnelConfig;
import app.tunnel.TunnelState;
import app.tunnel.ui.ObservableTunnel;

import org.amnezia.awg.fragment.TunnelDetailFragment;

/**
 * Binding of tunnel_detail_fragment: the tunnel's name and up/down switch, and the interface
 * values its config has (rows without a value are hidden). Observes the tunnel in slot 0, so its
 * state changes reach the switch.
 */
public class TunnelDetailFragmentBindingImpl extends TunnelDetailFragmentBinding {
    /** BR ids of the variables. */
    private static final int BR_CONFIG = 6;
    private static final int BR_FRAGMENT = 18;
    private static final int BR_TUNNEL = 56;

    /**
     * Maps each view id to its slot in the array mapBindings fills. The view in slot k is passed
     * as the k-th view argument of the base constructor, so a new view needs an entry here, a
     * larger slot count at the constructor and a cast at the same place in the argument list.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.addresses_label, 1);
        sViewsWithIds.put(R.id.addresses_text, 2);
        sViewsWithIds.put(R.id.amnezia_barrier, 3);
        sViewsWithIds.put(R.id.applications_label, 4);
        sViewsWithIds.put(R.id.applications_text, 5);
        sViewsWithIds.put(R.id.content_padding_addition_label, 6);
        sViewsWithIds.put(R.id.content_padding_addition_text, 7);
        sViewsWithIds.put(R.id.cookie_reply_packet_junk_size_label, 8);
        sViewsWithIds.put(R.id.cookie_reply_packet_junk_size_text, 9);
        sViewsWithIds.put(R.id.disable_cookies_label, 10);
        sViewsWithIds.put(R.id.disable_cookies_text, 11);
        sViewsWithIds.put(R.id.dns_search_domains_label, 12);
        sViewsWithIds.put(R.id.dns_search_domains_text, 13);
        sViewsWithIds.put(R.id.dns_servers_label, 14);
        sViewsWithIds.put(R.id.dns_servers_text, 15);
        sViewsWithIds.put(R.id.header_protection_key_label, 16);
        sViewsWithIds.put(R.id.header_protection_key_text, 17);
        sViewsWithIds.put(R.id.init_packet_junk_size_label, 18);
        sViewsWithIds.put(R.id.init_packet_junk_size_text, 19);
        sViewsWithIds.put(R.id.init_packet_magic_header_label, 20);
        sViewsWithIds.put(R.id.init_packet_magic_header_text, 21);
        sViewsWithIds.put(R.id.interface_name_label, 22);
        sViewsWithIds.put(R.id.interface_name_text, 23);
        sViewsWithIds.put(R.id.interface_title, 24);
        sViewsWithIds.put(R.id.junk_packet_count_label, 25);
        sViewsWithIds.put(R.id.junk_packet_count_text, 26);
        sViewsWithIds.put(R.id.junk_packet_max_size_label, 27);
        sViewsWithIds.put(R.id.junk_packet_max_size_text, 28);
        sViewsWithIds.put(R.id.junk_packet_min_size_label, 29);
        sViewsWithIds.put(R.id.junk_packet_min_size_text, 30);
        sViewsWithIds.put(R.id.keepalive_timeout_label, 31);
        sViewsWithIds.put(R.id.keepalive_timeout_text, 32);
        sViewsWithIds.put(R.id.listen_port_label, 33);
        sViewsWithIds.put(R.id.listen_port_mtu_barrier, 34);
        sViewsWithIds.put(R.id.listen_port_text, 35);
        sViewsWithIds.put(R.id.max_handshake_attempts_label, 36);
        sViewsWithIds.put(R.id.max_handshake_attempts_text, 37);
        sViewsWithIds.put(R.id.mtu_label, 38);
        sViewsWithIds.put(R.id.mtu_text, 39);
        sViewsWithIds.put(R.id.peers_layout, 40);
        sViewsWithIds.put(R.id.public_key_label, 41);
        sViewsWithIds.put(R.id.public_key_text, 42);
        sViewsWithIds.put(R.id.random_trailers_label, 43);
        sViewsWithIds.put(R.id.random_trailers_text, 44);
        sViewsWithIds.put(R.id.reject_after_time_label, 45);
        sViewsWithIds.put(R.id.reject_after_time_text, 46);
        sViewsWithIds.put(R.id.rekey_after_time_label, 47);
        sViewsWithIds.put(R.id.rekey_after_time_text, 48);
        sViewsWithIds.put(R.id.rekey_timeout_label, 49);
        sViewsWithIds.put(R.id.rekey_timeout_text, 50);
        sViewsWithIds.put(R.id.response_packet_junk_size_label, 51);
        sViewsWithIds.put(R.id.response_packet_junk_size_text, 52);
        sViewsWithIds.put(R.id.response_packet_magic_header_label, 53);
        sViewsWithIds.put(R.id.response_packet_magic_header_text, 54);
        sViewsWithIds.put(R.id.special_junk_i1_label, 55);
        sViewsWithIds.put(R.id.special_junk_i1_text, 56);
        sViewsWithIds.put(R.id.special_junk_i2_label, 57);
        sViewsWithIds.put(R.id.special_junk_i2_text, 58);
        sViewsWithIds.put(R.id.special_junk_i3_label, 59);
        sViewsWithIds.put(R.id.special_junk_i3_text, 60);
        sViewsWithIds.put(R.id.special_junk_i4_label, 61);
        sViewsWithIds.put(R.id.special_junk_i4_text, 62);
        sViewsWithIds.put(R.id.special_junk_i5_label, 63);
        sViewsWithIds.put(R.id.special_junk_i5_text, 64);
        sViewsWithIds.put(R.id.transport_packet_junk_size_label, 65);
        sViewsWithIds.put(R.id.transport_packet_junk_size_text, 66);
        sViewsWithIds.put(R.id.transport_packet_magic_header_label, 67);
        sViewsWithIds.put(R.id.transport_packet_magic_header_text, 68);
        sViewsWithIds.put(R.id.tunnel_detail_card, 69);
        sViewsWithIds.put(R.id.tunnel_switch, 70);
        sViewsWithIds.put(R.id.underload_packet_magic_header_label, 71);
        sViewsWithIds.put(R.id.underload_packet_magic_header_text, 72);
    }

    /**
     * Starts true so the first pass runs; every read and write of it below happens under this
     * object's lock.
     */
    private boolean mDirty = true;

    public TunnelDetailFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 73 slots: slot 0 plus the 72 ids mapped above, numbered 1 to 72.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 73, null, sViewsWithIds));
    }

    private TunnelDetailFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observable field slot, used by setTunnel through updateRegistration at index 0. The
        // views follow in slot order 1 to 72, with casts that must match each view's type in the
        // layout.
        super(bindingComponent, root, 1
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (androidx.constraintlayout.widget.Barrier) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[19]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[22]
            , (android.widget.TextView) bindings[23]
            , (com.google.android.material.textview.MaterialTextView) bindings[24]
            , (android.widget.TextView) bindings[25]
            , (android.widget.TextView) bindings[26]
            , (android.widget.TextView) bindings[27]
            , (android.widget.TextView) bindings[28]
            , (android.widget.TextView) bindings[29]
            , (android.widget.TextView) bindings[30]
            , (android.widget.TextView) bindings[31]
            , (android.widget.TextView) bindings[32]
            , (android.widget.TextView) bindings[33]
            , (androidx.constraintlayout.widget.Barrier) bindings[34]
            , (android.widget.TextView) bindings[35]
            , (android.widget.TextView) bindings[36]
            , (android.widget.TextView) bindings[37]
            , (android.widget.TextView) bindings[38]
            , (android.widget.TextView) bindings[39]
            , (android.widget.LinearLayout) bindings[40]
            , (android.widget.TextView) bindings[41]
            , (android.widget.TextView) bindings[42]
            , (android.widget.TextView) bindings[43]
            , (android.widget.TextView) bindings[44]
            , (android.widget.TextView) bindings[45]
            , (android.widget.TextView) bindings[46]
            , (android.widget.TextView) bindings[47]
            , (android.widget.TextView) bindings[48]
            , (android.widget.TextView) bindings[49]
            , (android.widget.TextView) bindings[50]
            , (android.widget.TextView) bindings[51]
            , (android.widget.TextView) bindings[52]
            , (android.widget.TextView) bindings[53]
            , (android.widget.TextView) bindings[54]
            , (android.widget.TextView) bindings[55]
            , (android.widget.TextView) bindings[56]
            , (android.widget.TextView) bindings[57]
            , (android.widget.TextView) bindings[58]
            , (android.widget.TextView) bindings[59]
            , (android.widget.TextView) bindings[60]
            , (android.widget.TextView) bindings[61]
            , (android.widget.TextView) bindings[62]
            , (android.widget.TextView) bindings[63]
            , (android.widget.TextView) bindings[64]
            , (android.widget.TextView) bindings[65]
            , (android.widget.TextView) bindings[66]
            , (android.widget.TextView) bindings[67]
            , (android.widget.TextView) bindings[68]
            , (com.google.android.material.card.MaterialCardView) bindings[69]
            , (org.amnezia.awg.widget.ToggleSwitch) bindings[70]
            , (android.widget.TextView) bindings[71]
            , (android.widget.TextView) bindings[72]
            );
        setRootTag(root);
        // Requests the first rebind even if no variable is ever set; with all variables null the
        // switch is unchecked and every row the pass fills is hidden.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirty = true;
        }
        // The base class runs pending bindings later, and because hasPendingBindings now reports
        // true, executeBindings is called.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // The base class checks this before a pass and skips executeBindings when it is false.
            return mDirty;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Routes a BR id to its typed setter; a value of the wrong type for a known id fails the
        // cast with ClassCastException.
        if (variableId == BR_CONFIG) {
            setConfig((TunnelConfig) variable);
        } else if (variableId == BR_FRAGMENT) {
            setFragment((TunnelDetailFragment) variable);
        } else if (variableId == BR_TUNNEL) {
            setTunnel((ObservableTunnel) variable);
        } else {
            // Unknown ids return false and leave all state as it was.
            return false;
        }
        return true;
    }

    @Override
    public void setConfig(@Nullable TunnelConfig config) {
        mConfig = config;
        // The config is not observed, so later edits inside the same TunnelConfig object reach the
        // views only through another setConfig or invalidateAll.
        invalidateAll();
    }

    @Override
    public void setFragment(@Nullable TunnelDetailFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void setTunnel(@Nullable ObservableTunnel tunnel) {
        // Moves observation of slot 0 to the new tunnel and drops the old one; a null tunnel just
        // stops observing. The tunnel's changes then arrive in onFieldChange with localFieldId 0.
        updateRegistration(0, tunnel);
        mTunnel = tunnel;
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only slot 0, the tunnel, is registered, so any other id is not a change this binding
        // handles.
        if (localFieldId != 0) return false;
        synchronized (this) {
            mDirty = true;
        }
        // Returning true lets the base class request a rebind, which reruns the whole pass, switch
        // and name row included.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Cleared before the views are read, so a change that arrives during the pass sets the
            // flag again and gets a later pass instead of being lost.
            mDirty = false;
        }
        // Reads the fields once into locals so the whole pass uses the same tunnel and interface
        // section.
        ObservableTunnel tunnel = mTunnel;
        // A null config gives a null iface, which turns every interface row below into null and
        // hides it.
        InterfaceConfig iface = mConfig == null ? null : mConfig.getInterfaceSection();
        // Checked only for a non-null tunnel whose state is exactly UP; any other state, or no
        // tunnel, unchecks the switch.
        tunnelSwitch.setChecked(tunnel != null && tunnel.getState() == TunnelState.UP);
        // The name row is the one row taken from the tunnel rather than the config, so it stays
        // shown without a config.
        row(interfaceNameLabel, interfaceNameText, tunnel == null ? null : tunnel.getName());
        // A list of two items a and b shows as "a, b". An empty list joins to an empty string and
        // hides the row just as null does.
        row(addressesLabel, addressesText, iface == null ? null : join(iface.getAddresses()));
        row(dnsServersLabel, dnsServersText, iface == null ? null : join(iface.getDnsServers()));
        // Each scalar value shows as its toString, and a null value hides the row.
        row(listenPortLabel, listenPortText, iface == null ? null : iface.getListenPort());
        row(mtuLabel, mtuText, iface == null ? null : iface.getMtu());
        row(junkPacketCountLabel, junkPacketCountText, iface == null ? null : iface.getJunkPacketCount());
        row(junkPacketMinSizeLabel, junkPacketMinSizeText, iface == null ? null : iface.getJunkPacketMinSize());
        row(junkPacketMaxSizeLabel, junkPacketMaxSizeText, iface == null ? null : iface.getJunkPacketMaxSize());
        row(initPacketJunkSizeLabel, initPacketJunkSizeText, iface == null ? null : iface.getInitPacketJunkSize());
        row(responsePacketJunkSizeLabel, responsePacketJunkSizeText, iface == null ? null : iface.getResponsePacketJunkSize());
        row(cookieReplyPacketJunkSizeLabel, cookieReplyPacketJunkSizeText, iface == null ? null : iface.getCookieReplyPacketJunkSize());
        row(transportPacketJunkSizeLabel, transportPacketJunkSizeText, iface == null ? null : iface.getTransportPacketJunkSize());
        row(initPacketMagicHeaderLabel, initPacketMagicHeaderText, iface == null ? null : iface.getInitPacketMagicHeader());
        row(responsePacketMagicHeaderLabel, responsePacketMagicHeaderText, iface == null ? null : iface.getResponsePacketMagicHeader());
        row(underloadPacketMagicHeaderLabel, underloadPacketMagicHeaderText, iface == null ? null : iface.getUnderloadPacketMagicHeader());
        row(transportPacketMagicHeaderLabel, transportPacketMagicHeaderText, iface == null ? null : iface.getTransportPacketMagicHeader());
        // The special junk rows follow the same rule, each hidden on its own when its value is
        // null or its text is empty.
        row(specialJunkI1Label, specialJunkI1Text, iface == null ? null : iface.getSpecialJunkI1());
        row(specialJunkI2Label, specialJunkI2Text, iface == null ? null : iface.getSpecialJunkI2());
        row(specialJunkI3Label, specialJunkI3Text, iface == null ? null : iface.getSpecialJunkI3());
        row(specialJunkI4Label, specialJunkI4Text, iface == null ? null : iface.getSpecialJunkI4());
        row(specialJunkI5Label, specialJunkI5Text, iface == null ? null : iface.getSpecialJunkI5());
    }

    /** Shows value in text (and its label), or hides both when there is none. */
    private static void row(TextView label, TextView text, @Nullable Object value) {
        // Null and a value whose text is empty both become an empty string, so the two cases look
        // the same on screen.
        String shown = value == null ? "" : value.toString();
        text.setText(shown);
        // GONE rather than INVISIBLE, so a hidden row takes no space and the rows below it move
        // up.
        int visibility = shown.isEmpty() ? View.GONE : View.VISIBLE;
        // Label and value always share one visibility, so a label never stands without its value.
        label.setVisibility(visibility);
        text.setVisibility(visibility);
    }

    private static String join(@Nullable java.util.List<?> items) {
        // Null passes through as null so that row hides it; an empty list still returns an empty
        // string.
        if (items == null) return null;
        StringBuilder out = new StringBuilder();
        for (Object item : items) {
            // A separator goes before every item but the first, so items a, b, c give "a, b, c".
            if (out.length() > 0) out.append(", ");
            // InetAddress items use getHostAddress, the bare address literal, instead of toString,
            // which puts a host name and a slash before it; other items use their own toString.
            out.append(item instanceof java.net.InetAddress ? ((java.net.InetAddress) item).getHostAddress() : item);
        }
        return out.toString();
    }
}
