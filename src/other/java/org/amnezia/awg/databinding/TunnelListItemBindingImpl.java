/*
 * Implements the tunnel row binding. Setters store the item, fragment and key, mark bits in a
 * dirty-flag word and request a rebind, while listeners on the observable item mark finer bits
 * when its state or status changes. executeBindings snapshots and clears those bits, then
 * recomputes only the view properties whose masks intersect them: the power label and tint from
 * item.state, the progress spinner from item.status, and the server name from key. A click on the
 * power button goes through a shared callback that asks the fragment to toggle the tunnel.
 */
package org.amnezia.awg.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.rednomadvpn.client.R;

import backend.TunnelState;
import callback.ClickCallback;
import listener.CallbackClickListener;
import app.tunnel.ui.ObservableTunnel;
import app.tunnel.ui.TunnelStatus;

import org.amnezia.awg.fragment.BaseFragment;

public class TunnelListItemBindingImpl extends TunnelListItemBinding implements ClickCallback {

    /**
     * sIncludes - includes
     * sViewsWithIds - views
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Both are null, so mapBindings fills the five slots without an id table or included
        // layouts.
        sViewsWithIds = null;
    }
    /**
     * Created once per binding and attached to the power button on the first pass. It forwards
     * clicks to _internalCallbackOnClick.
     */
    private final android.view.View.OnClickListener mCallback2;

    public TunnelListItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private TunnelListItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 2 reserves two observable slots, 0 for the item and 1 for the collection, matching the
        // cases in onFieldChange.
        super(bindingComponent, root, 2
            , (android.widget.FrameLayout) bindings[2]
            , (android.widget.ProgressBar) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (org.amnezia.awg.widget.MultiselectableRelativeLayout) bindings[0]
            );
        this.powerButton.setTag(null);
        this.powerProgress.setTag(null);
        this.powerStatus.setTag(null);
        this.serverName.setTag(null);
        this.tunnelListItem.setTag(null);
        setRootTag(root);
        // The listener must exist before invalidateAll, because the pass that call schedules
        // attaches mCallback2 to the power button.
        mCallback2 = new CallbackClickListener(this);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x40 is the catch-all flag. It is part of every mask that executeBindings tests
                // (0x71, 0x61, 0x51, 0x48, 0x40), so the next pass refreshes all views and sets
                // the click listener.
                mDirtyFlags = 0x40L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Ids not listed here return false, telling the caller this binding has no such variable.
        if (25 == variableId) {
            setItem((ObservableTunnel) variable);
        }
        else if (18 == variableId) {
            setFragment((org.amnezia.awg.fragment.TunnelListFragment) variable);
        }
        else if (30 == variableId) {
            setKey((String) variable);
        }
        else if (5 == variableId) {
            setCollection((TunnelCollection) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItem(@Nullable ObservableTunnel Item) {
        // Registering the item in slot 0 routes its property changes to onChangeItem, so later
        // state or status changes mark their own flags.
        updateRegistration(0, Item);
        this.mItem = Item;
        synchronized(this) {
            // 0x1 marks the whole item dirty; it lies in the 0x71, 0x61 and 0x51 masks, so every
            // item-derived property is re-evaluated.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(25);
        super.requestRebind();
    }
    @Override
    public void setFragment(@Nullable org.amnezia.awg.fragment.TunnelListFragment Fragment) {
        this.mFragment = Fragment;
        synchronized(this) {
            // No mask in executeBindings includes 0x4, so the fragment does not change any view.
            // The click callback reads it at click time instead.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(18);
        super.requestRebind();
    }
    @Override
    public void setKey(@Nullable String Key) {
        this.mKey = Key;
        synchronized(this) {
            // Example: with only 0x8 pending, executeBindings skips the item blocks (0x71 & 0x8 is
            // 0) and only the 0x48 check passes, so just the serverName text is updated.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(30);
        super.requestRebind();
    }
    @Override
    public void setCollection(@Nullable TunnelCollection Collection) {
        this.mCollection = Collection;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeItem((ObservableTunnel) object, fieldId);
            case 1 :
                return onChangeCollection((TunnelCollection) object, fieldId);
        }
        return false;
    }
    private boolean onChangeItem(ObservableTunnel ItemStatus, int fieldId) {
        // Field id 0 marks the whole item (0x1). Id 52 sets the item.state flag and id 7 the
        // item.status flag, so a change to one does not recompute the other. Any other id returns
        // false, meaning no rebind is needed.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 52) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 7) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCollection(TunnelCollection CollectionStateDescription, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        // The flags are copied and zeroed under the lock, so changes that arrive during this pass
        // set fresh bits for the next pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ObservableTunnel item = mItem;
        java.lang.String key = mKey;
        java.lang.String powerStatusText = null;
        int powerButtonTint = 0;
        int itemStatusConnectingViewVisibleViewGone = 0;

        // Example: a status-only change (0x20) passes 0x71 and 0x61 but fails 0x51, so only the
        // progress visibility is recomputed and applied.
        if ((dirtyFlags & 0x71L) != 0) {
            if ((dirtyFlags & 0x61L) != 0) {
                TunnelStatus itemStatus = null;

                // A null item yields a null status, which is not CONNECTING, so the spinner is
                // hidden.
                if (item != null) {
                    // read item.status
                    itemStatus = item.status;
                }

                // read item.status == TunnelStatus.CONNECTING
                boolean itemStatusConnecting = itemStatus == TunnelStatus.CONNECTING;
                if((dirtyFlags & 0x61L) != 0) {
                    if(itemStatusConnecting) {
                            dirtyFlags |= 0x1000L;
                    }
                    else {
                            dirtyFlags |= 0x800L;
                    }
                }

                // read item.status == TunnelStatus.CONNECTING ? View.VISIBLE : View.GONE
                itemStatusConnectingViewVisibleViewGone = itemStatusConnecting ? View.VISIBLE : View.GONE;
            }
            if ((dirtyFlags & 0x51L) != 0) {
                TunnelState itemState = null;

                // A null item yields a null state, which is not UP, so the row shows the power_off
                // label and the disconnected colour.
                if (item != null) {
                    // read item.state
                    itemState = item.state;
                }

                // read item.state == TunnelState.UP
                boolean itemStateUp = itemState == TunnelState.UP;
                if((dirtyFlags & 0x51L) != 0) {
                    if(itemStateUp) {
                            dirtyFlags |= 0x500L;
                    }
                    else {
                            dirtyFlags |= 0x280L;
                    }
                }

                // read item.state == TunnelState.UP ? @string/power_on : @string/power_off
                powerStatusText = powerStatus.getResources().getString(itemStateUp ? R.string.power_on : R.string.power_off);
                // read item.state == TunnelState.UP ? @color/tunnel_status_connected : @color/tunnel_status_disconnected
                powerButtonTint = getColorFromResource(powerButton, itemStateUp ? R.color.tunnel_status_connected : R.color.tunnel_status_disconnected);
            }
        }

        if ((dirtyFlags & 0x51L) != 0) {
            // Background tint lists exist only from API 21. On older devices the tint is left
            // untouched, while the label below still updates.
            if (getBuildSdkInt() >= 21) {
                this.powerButton.setBackgroundTintList(Converters.convertColorToColorStateList(powerButtonTint));
            }
            TextViewBindingAdapter.setText(this.powerStatus, powerStatusText);
        }
        // Only the catch-all flag attaches the listener, so it is set on the first pass and after
        // invalidateAll, not on every item change.
        if ((dirtyFlags & 0x40L) != 0) {
            this.powerButton.setOnClickListener(mCallback2);
        }
        if ((dirtyFlags & 0x61L) != 0) {
            this.powerProgress.setVisibility(itemStatusConnectingViewVisibleViewGone);
        }
        if ((dirtyFlags & 0x48L) != 0) {
            TextViewBindingAdapter.setText(this.serverName, key);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        ObservableTunnel item = mItem;
        BaseFragment fragment = mFragment;
        // With no fragment or no item bound, the click does nothing.
        if (fragment != null && item != null) {
            // switch the tunnel on unless it is already up
            fragment.toggleTunnelFromView(callbackArg_0, item.state != TunnelState.UP);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): collection
        flag 2 (0x4L): fragment
        flag 3 (0x8L): key
        flag 4 (0x10L): item.state
        flag 5 (0x20L): item.status
        flag 6 (0x40L): null
    flag mapping end*/
}
