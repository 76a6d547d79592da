/*
 * Holds the two views of the tunnel naming dialog layout, found once by id when the binding is
 * built, either from a root the mapper passes or through inflate. No variable or observable is
 * bound, so each binding hook answers that there is nothing to do.
 */
package org.amnezia.awg.databinding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.rednomadvpn.client.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Views of config_naming_dialog_fragment: the tunnel name field and the layout that shows its
 * error. The layout binds no variables, so a bind pass has nothing to do.
 */
public class ConfigNamingDialogFragmentBinding extends ViewDataBinding {
    /** Slot of each view found by id; slot 0 is the root. */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.tunnel_name_text_layout, 1);
        sViewsWithIds.put(R.id.tunnel_name_text, 2);
    }

    @NonNull
    public final TextInputLayout tunnelNameTextLayout;

    @NonNull
    public final TextInputEditText tunnelNameText;

    public ConfigNamingDialogFragmentBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills an array of three slots: the root plus the two ids in sViewsWithIds.
        // The private constructor then casts slots 1 and 2 to their view types.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    private ConfigNamingDialogFragmentBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero observable field slots, so no registration is ever made.
        super(bindingComponent, root, 0);
        tunnelNameTextLayout = (TextInputLayout) bindings[1];
        tunnelNameText = (TextInputEditText) bindings[2];
        // Clears the root's plain tag; setRootTag then records this binding on the root so it can
        // be looked up from the view.
        root.setTag(null);
        setRootTag(root);
    }

    @NonNull
    public static ConfigNamingDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflateInternal(inflater, R.layout.config_naming_dialog_fragment, root, attachToRoot,
                DataBindingUtil.getDefaultComponent());
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        // With no pending work reported, the base class skips executeBindings when pending
        // bindings are run.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        // False for every id, since this layout declares no variable.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
