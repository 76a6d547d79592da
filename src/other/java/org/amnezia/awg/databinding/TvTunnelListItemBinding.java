/*
 * Connects the tv_tunnel_list_item layout to an ObservableTunnel, a String key and two
 * ObservableBoolean flags that mark the row as deleting or focused. It also exposes the row's
 * delete, name and transfer text views as final fields for direct access. Bound values go in
 * through abstract setters that a concrete subclass implements, and the getters only read the
 * protected fields. Rows are created through the inflate overloads or wrapped from an existing
 * view through bind. Overloads with no component argument route through DataBindingUtil's default
 * component.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;

import app.rednomadvpn.client.R;

import app.tunnel.ui.ObservableTunnel;

import com.google.android.material.textview.MaterialTextView;

public abstract class TvTunnelListItemBinding extends ViewDataBinding {
  /**
   * Held as an ObservableBoolean reference rather than a plain boolean, so the caller can share
   * one flag object with the row. The setter accepts null.
   */
  @Bindable
  protected ObservableBoolean mIsDeleting;

  @Bindable
  protected ObservableBoolean mIsFocused;

  @Bindable
  protected ObservableTunnel mItem;

  @Bindable
  protected String mKey;

  @NonNull
  public final MaterialTextView tunnelDelete;

  @NonNull
  public final MaterialTextView tunnelName;

  @NonNull
  public final MaterialTextView tunnelTransfer;

  /**
   * The three text views are stored once and never reassigned. _localFieldCount goes to
   * ViewDataBinding unchanged.
   */
  public TvTunnelListItemBinding(@NonNull Object _bindingComponent, @NonNull View _root,
      int _localFieldCount, @NonNull MaterialTextView tunnelDelete,
      @NonNull MaterialTextView tunnelName, @NonNull MaterialTextView tunnelTransfer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tunnelDelete = tunnelDelete;
    this.tunnelName = tunnelName;
    this.tunnelTransfer = tunnelTransfer;
  }

  public abstract void setIsDeleting(@Nullable ObservableBoolean isDeleting);

  @Nullable
  public ObservableBoolean getIsDeleting() {
    return mIsDeleting;
  }

  public abstract void setIsFocused(@Nullable ObservableBoolean isFocused);

  @Nullable
  public ObservableBoolean getIsFocused() {
    return mIsFocused;
  }

  /**
   * The tunnel is the row's main data. It can be null before a row is bound or after it is
   * cleared.
   */
  public abstract void setItem(@Nullable ObservableTunnel item);

  @Nullable
  public ObservableTunnel getItem() {
    return mItem;
  }

  public abstract void setKey(@Nullable String key);

  @Nullable
  public String getKey() {
    return mKey;
  }

  @NonNull
  public static TvTunnelListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TvTunnelListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is false, the root only supplies layout parameters and the row is not
    // added to it.
    return ViewDataBinding.<TvTunnelListItemBinding>inflateInternal(inflater, R.layout.tv_tunnel_list_item, root, attachToRoot, component);
  }

  @NonNull
  public static TvTunnelListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TvTunnelListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates detached: a null root and false give no parent and no parent layout parameters.
    return ViewDataBinding.<TvTunnelListItemBinding>inflateInternal(inflater, R.layout.tv_tunnel_list_item, null, false, component);
  }

  public static TvTunnelListItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static TvTunnelListItemBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only when the binding built for this layout id is a TvTunnelListItemBinding.
    return (TvTunnelListItemBinding)bind(component, view, R.layout.tv_tunnel_list_item);
  }
}
