/*
 * Connects the tv_file_list_item layout to a FileListItem and a String key, held in two bindable
 * fields. Values go in through abstract setters that a concrete subclass implements, and the
 * getters read the fields back. The static inflate overloads build the view tree and its binding
 * in one step. The bind overloads wrap a view that was already inflated from this layout.
 * Overloads with no component argument pass DataBindingUtil's default component to the deprecated
 * overloads that take one.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.rednomadvpn.client.R;

import app.ui.FileListItem;

public abstract class TvFileListItemBinding extends ViewDataBinding {
  @Bindable
  protected FileListItem mItem;

  @Bindable
  protected String mKey;

  public TvFileListItemBinding(@NonNull Object _bindingComponent, @NonNull View _root,
      int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  /**
   * Abstract so the concrete binding decides how the value is stored and applied. getItem only
   * returns mItem, which stays null until a setter fills it.
   */
  public abstract void setItem(@Nullable FileListItem item);

  @Nullable
  public FileListItem getItem() {
    return mItem;
  }

  public abstract void setKey(@Nullable String key);

  @Nullable
  public String getKey() {
    return mKey;
  }

  @NonNull
  public static TvFileListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TvFileListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is false, the root is used only for layout parameters and the new view is
    // not added to it.
    return ViewDataBinding.<TvFileListItemBinding>inflateInternal(inflater, R.layout.tv_file_list_item, root, attachToRoot, component);
  }

  @NonNull
  public static TvFileListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TvFileListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null root and false mean the row is inflated detached, with no parent layout parameters.
    return ViewDataBinding.<TvFileListItemBinding>inflateInternal(inflater, R.layout.tv_file_list_item, null, false, component);
  }

  public static TvFileListItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static TvFileListItemBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id tells the binding lookup which class to build for the existing view tree.
    return (TvFileListItemBinding)bind(component, view, R.layout.tv_file_list_item);
  }
}
