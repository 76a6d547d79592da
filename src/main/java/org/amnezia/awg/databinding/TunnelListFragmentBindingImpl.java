/*
 * Binds the tunnel list screen layout to typed view references, with no data variables. The static
 * table maps seventeen layout view ids to slots 1 to 17 of the array that mapBindings fills, and
 * slot 0 holds the root container. The private constructor hands those slots to the superclass in
 * its declared order. The layout carries no expressions, so the dirty-flag cycle only records that
 * a rebind is pending and then clears it.
 */
package org.amnezia.awg.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.rednomadvpn.client.R;

public class TunnelListFragmentBindingImpl extends TunnelListFragmentBinding {

    /**
     * sIncludes - includes
     * sViewsWithIds - views
     */
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Slot numbers must match the casts in the private constructor. For example, status_dot is
     * stored at 11 and passed on as a plain View, so renumbering one side alone would hand the
     * wrong view to the superclass.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.app_title, 1);
        sViewsWithIds.put(R.id.settings_button, 2);
        sViewsWithIds.put(R.id.server_selector_card, 3);
        sViewsWithIds.put(R.id.server_flag, 4);
        sViewsWithIds.put(R.id.server_selector, 5);
        sViewsWithIds.put(R.id.server_chevron, 6);
        sViewsWithIds.put(R.id.power_button, 7);
        sViewsWithIds.put(R.id.power_icon, 8);
        sViewsWithIds.put(R.id.power_progress, 9);
        sViewsWithIds.put(R.id.status_chip, 10);
        sViewsWithIds.put(R.id.status_dot, 11);
        sViewsWithIds.put(R.id.connection_status, 12);
        sViewsWithIds.put(R.id.status_hint, 13);
        sViewsWithIds.put(R.id.promo_box, 14);
        sViewsWithIds.put(R.id.promo_input, 15);
        sViewsWithIds.put(R.id.promo_button, 16);
        sViewsWithIds.put(R.id.app_version, 17);
    }

    public TunnelListFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 18 is the array size: the root at slot 0 plus the seventeen id slots. No included
        // layouts are mapped because sIncludes is null.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }
    private TunnelListFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[12]
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
            , (android.widget.FrameLayout) bindings[7]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.ProgressBar) bindings[9]
            , (android.widget.LinearLayout) bindings[14]
            , (android.widget.Button) bindings[16]
            , (android.widget.EditText) bindings[15]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (com.google.android.material.card.MaterialCardView) bindings[3]
            , (android.widget.ImageButton) bindings[2]
            , (android.widget.LinearLayout) bindings[10]
            , (android.view.View) bindings[11]
            , (android.widget.TextView) bindings[13]
            );
        // The root's tag is cleared once mapping is done. setRootTag then ties the root view back
        // to this binding, and invalidateAll queues the first pass.
        this.mainContainer.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Flag 0x1 is the only flag this layout uses. Any nonzero value makes
                // hasPendingBindings report true until executeBindings runs.
                mDirtyFlags = 0x1L;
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
        // No variable id is handled here: every id is reported as set and nothing is stored.
        return true;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Zero local fields were passed to the superclass, so there are no observed objects to
        // react to.
        return false;
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            // With no expressions to evaluate, a rebind only clears the pending flags.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
