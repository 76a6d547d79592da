/*
 * Holds typed references to the views of the tunnel list fragment layout, such as the power
 * button, status chip, server selector and promo box, so callers reach them without lookups by id.
 * Static factories either inflate that layout or bind a view that already exists. The shorter
 * overloads fill in DataBindingUtil's default binding component and pass to the deprecated
 * overloads, which hand the layout resource to ViewDataBinding.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.rednomadvpn.client.R;

import com.google.android.material.card.MaterialCardView;

/**
 * Every view field is final and is assigned once in the constructor, so each reference stays fixed
 * for the life of the binding.
 */
public abstract class TunnelListFragmentBinding extends ViewDataBinding {

  public final TextView appTitle;

  public final TextView appVersion;

  public final TextView connectionStatus;

  public final CoordinatorLayout mainContainer;

  public final FrameLayout powerButton;

  public final ImageView powerIcon;

  public final ProgressBar powerProgress;

  public final LinearLayout promoBox;

  public final Button promoButton;

  public final EditText promoInput;

  public final ImageView serverChevron;

  public final TextView serverFlag;

  public final TextView serverSelector;

  public final MaterialCardView serverSelectorCard;

  public final ImageButton settingsButton;

  public final LinearLayout statusChip;

  public final View statusDot;

  public final TextView statusHint;

  public TunnelListFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView appTitle, TextView appVersion, TextView connectionStatus,
      CoordinatorLayout mainContainer, FrameLayout powerButton, ImageView powerIcon,
      ProgressBar powerProgress, LinearLayout promoBox, Button promoButton, EditText promoInput,
      ImageView serverChevron, TextView serverFlag, TextView serverSelector,
      MaterialCardView serverSelectorCard, ImageButton settingsButton, LinearLayout statusChip,
      View statusDot, TextView statusHint) {
    // The base class receives the binding component, the root view of the layout and the count of
    // local observable fields it must track.
    super(_bindingComponent, _root, _localFieldCount);
    this.appTitle = appTitle;
    this.appVersion = appVersion;
    this.connectionStatus = connectionStatus;
    this.mainContainer = mainContainer;
    this.powerButton = powerButton;
    this.powerIcon = powerIcon;
    this.powerProgress = powerProgress;
    this.promoBox = promoBox;
    this.promoButton = promoButton;
    this.promoInput = promoInput;
    this.serverChevron = serverChevron;
    this.serverFlag = serverFlag;
    this.serverSelector = serverSelector;
    this.serverSelectorCard = serverSelectorCard;
    this.settingsButton = settingsButton;
    this.statusChip = statusChip;
    this.statusDot = statusDot;
    this.statusHint = statusHint;
  }

  @NonNull
  public static TunnelListFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, the inflated root is added to parent; parent may be null, in which
    // case nothing is attached.
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static TunnelListFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Leads to the overload that passes a null parent and false, so the root is inflated detached
    // and must be added to a container by the caller.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static TunnelListFragmentBinding bind(@NonNull View view) {
    // Wraps a view that was already inflated from this layout instead of inflating a new one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static TunnelListFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    // The layout id fixes which layout is inflated, so every field refers to a view in that
    // layout.
    return ViewDataBinding.<TunnelListFragmentBinding>inflateInternal(inflater, R.layout.tunnel_list_fragment, parent, attachToParent, component);
  }

  @Deprecated
  @NonNull
  public static TunnelListFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<TunnelListFragmentBinding>inflateInternal(inflater, R.layout.tunnel_list_fragment, null, false, component);
  }

  @Deprecated
  @NonNull
  public static TunnelListFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the view having been inflated from this same layout, since the binding is
    // looked up by the layout id passed here.
    return (TunnelListFragmentBinding)bind(component, view, R.layout.tunnel_list_fragment);
  }
}
