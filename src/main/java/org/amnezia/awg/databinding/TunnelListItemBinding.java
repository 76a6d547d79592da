/*
 * Declares the typed handle for one row of the tunnel list. It keeps final references to the row's
 * five views and holds the four bindable variables a row reads. It also offers static factories
 * that inflate or bind the tunnel_list_item layout. Subclasses implement the four setters, which
 * is where changes are recorded and a rebind is requested; the getters here only return the stored
 * values.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.rednomadvpn.client.R;

import app.tunnel.ui.ObservableTunnel;

import org.amnezia.awg.fragment.TunnelListFragment;
import org.amnezia.awg.widget.MultiselectableRelativeLayout;

public abstract class TunnelListItemBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout powerButton;

  @NonNull
  public final ProgressBar powerProgress;

  @NonNull
  public final TextView powerStatus;

  @NonNull
  public final TextView serverName;

  @NonNull
  public final MultiselectableRelativeLayout tunnelListItem;

  /**
   * The bindable variables are protected so that the implementing subclass can write them from its
   * setters. They stay null until set, so every getter may return null.
   */
  @Bindable
  protected TunnelList mCollection;

  @Bindable
  protected TunnelListFragment mFragment;

  @Bindable
  protected ObservableTunnel mItem;

  @Bindable
  protected String mKey;

  /**
   * The view arguments arrive already resolved by the subclass. _localFieldCount tells the
   * superclass how many observable objects this binding may register listeners on.
   */
  public TunnelListItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout powerButton, ProgressBar powerProgress, TextView powerStatus,
      TextView serverName, MultiselectableRelativeLayout tunnelListItem) {
    super(_bindingComponent, _root, _localFieldCount);
    this.powerButton = powerButton;
    this.powerProgress = powerProgress;
    this.powerStatus = powerStatus;
    this.serverName = serverName;
    this.tunnelListItem = tunnelListItem;
  }

  public abstract void setCollection(@Nullable TunnelList collection);

  public abstract void setFragment(@Nullable TunnelListFragment fragment);

  public abstract void setItem(@Nullable ObservableTunnel item);

  public abstract void setKey(@Nullable String key);

  @Nullable
  public TunnelList getCollection() {
    return mCollection;
  }

  @Nullable
  public TunnelListFragment getFragment() {
    return mFragment;
  }

  @Nullable
  public ObservableTunnel getItem() {
    return mItem;
  }

  @Nullable
  public String getKey() {
    return mKey;
  }

  @NonNull
  public static TunnelListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default data binding component. root and attachToRoot keep their usual
    // LayoutInflater meaning, so passing false returns a row that has not yet been added to the
    // parent.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static TunnelListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static TunnelListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Each inflate overload ends here or in the next one, and always inflates tunnel_list_item, so
    // the returned binding's views are that layout's views.
    return ViewDataBinding.<TunnelListItemBinding>inflateInternal(inflater, R.layout.tunnel_list_item, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static TunnelListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<TunnelListItemBinding>inflateInternal(inflater, R.layout.tunnel_list_item, null, false, component);
  }

  public static TunnelListItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static TunnelListItemBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view that is already inflated; the cast holds only if that view came from
    // tunnel_list_item.
    return (TunnelListItemBinding)bind(component, view, R.layout.tunnel_list_item);
  }
}
