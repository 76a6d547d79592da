// Stand-in for the Android data-binding runtime, which no Maven registry serves.
package androidx.databinding;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Base of the generated binding classes. A binding owns the views of one inflated layout, keeps
 * dirty flags for its variables and observed fields, and applies them in
 * {@link #executeBindings()} on the main thread after {@link #requestRebind()}.
 *
 * <p>Layout tags it understands (as written by the data-binding layout processing): the layout's
 * root carries {@code "layout/<name>_0"}, each bound view {@code "binding_<slot>"}; views that
 * are only referenced are found by id through the binding's {@code sViewsWithIds} table.
 */
public abstract class ViewDataBinding extends BaseObservable {
    /**
     * View-tag key under which a layout root stores its binding. It has to look like an app
     * resource id for View.setTag(int, Object); type byte 0xff is one aapt never hands out.
     */
    private static final int BINDING_TAG_KEY = 0x7fff0001;
    private static final String LAYOUT_TAG_PREFIX = "layout/";
    private static final String BINDING_TAG_PREFIX = "binding_";

    private final View mRoot;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRebindRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                mPendingRebind = false;
            }
            executePendingBindings();
        }
    };
    /** One slot per observed field (localFieldId); each holds the callback registered there. */
    private final FieldListener[] mFieldListeners;
    private boolean mPendingRebind;
    private boolean mExecutingBindings;

    protected ViewDataBinding(@Nullable Object bindingComponent, @NonNull View root, int localFieldCount) {
        toComponent(bindingComponent);
        mRoot = root;
        mFieldListeners = new FieldListener[localFieldCount];
    }

    /** The root view of the bound layout. */
    @NonNull
    public View getRoot() {
        return mRoot;
    }

    /** Marks every variable and observed field dirty and schedules a bind pass. */
    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    /** Sets the variable with this BR id; returns false if the layout has no such variable. */
    public abstract boolean setVariable(int variableId, @Nullable Object value);

    /**
     * Called when the observable registered in slot {@code localFieldId} reports a change of the
     * property {@code fieldId}; returns true when that made bindings dirty.
     */
    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    /** Writes the dirty values into the views. Runs on the main thread. */
    protected abstract void executeBindings();

    /** Applies pending changes to the views now. Must be called on the main thread. */
    public void executePendingBindings() {
        if (mExecutingBindings) {
            // Called from inside executeBindings: run again once the current pass is done.
            requestRebind();
            return;
        }
        if (!hasPendingBindings()) {
            return;
        }
        mExecutingBindings = true;
        try {
            executeBindings();
        } finally {
            mExecutingBindings = false;
        }
    }

    /** Schedules executePendingBindings on the main looper; repeated requests coalesce. */
    protected void requestRebind() {
        synchronized (this) {
            if (mPendingRebind) {
                return;
            }
            mPendingRebind = true;
        }
        mMainHandler.post(mRebindRunnable);
    }

    /**
     * Makes slot {@code localFieldId} observe {@code observable} (null stops observing). A change
     * it reports goes to onFieldChange and, if that returns true, to requestRebind. The callback
     * holds the binding weakly, so a long-lived observable does not keep bindings alive.
     * Returns true when the observed object changed.
     */
    protected boolean updateRegistration(int localFieldId, @Nullable Observable observable) {
        FieldListener current = mFieldListeners[localFieldId];
        if (current != null && current.target == observable) {
            return false;
        }
        if (current == null && observable == null) {
            return false;
        }
        if (current != null) {
            current.target.removeOnPropertyChangedCallback(current);
            mFieldListeners[localFieldId] = null;
        }
        if (observable != null) {
            FieldListener listener = new FieldListener(this, localFieldId, observable);
            mFieldListeners[localFieldId] = listener;
            observable.addOnPropertyChangedCallback(listener);
        }
        return true;
    }

    /** Records this binding on its root view so that DataBindingUtil.findBinding can get it. */
    protected void setRootTag(@NonNull View view) {
        view.setTag(BINDING_TAG_KEY, this);
    }

    protected static int getBuildSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    @SuppressWarnings("deprecation")
    protected static int getColorFromResource(@NonNull View view, int resourceId) {
        if (Build.VERSION.SDK_INT >= 23) {
            return view.getContext().getColor(resourceId);
        }
        return view.getResources().getColor(resourceId);
    }

    protected static <T extends ViewDataBinding> T inflateInternal(@NonNull LayoutInflater inflater, int layoutId,
            @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object bindingComponent) {
        return DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent, toComponent(bindingComponent));
    }

    /** The binding of {@code view}, an inflated root of {@code layoutId} (existing or new). */
    protected static ViewDataBinding bind(@Nullable Object bindingComponent, @NonNull View view, int layoutId) {
        return DataBindingUtil.bind(toComponent(bindingComponent), view, layoutId);
    }

    /**
     * Collects the views of the layout under {@code root} into an array of {@code numBindings}
     * slots: the root (tagged {@code "layout/<name>_0"}) goes to slot 0, a view tagged
     * {@code "binding_N"} to slot N, and a view whose id is in {@code viewsWithIds} to the slot
     * mapped there. The inside of another layout (a view that already has a binding, or a
     * nested {@code "layout/"}-tagged root) is not entered. Unfilled slots stay null. Included
     * bound layouts are not supported, so {@code includes} is always null.
     */
    @NonNull
    protected static Object[] mapBindings(@Nullable DataBindingComponent bindingComponent, @NonNull View root,
            int numBindings, @Nullable IncludedLayouts includes, @Nullable SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapViews(root, true, bindings, viewsWithIds);
        return bindings;
    }

    private static void mapViews(View view, boolean isRoot, Object[] bindings, SparseIntArray viewsWithIds) {
        if (!isRoot && getBinding(view) != null) {
            return;
        }
        Object tag = view.getTag();
        boolean otherLayoutRoot = !isRoot && isLayoutRootTag(tag);
        int slot = -1;
        if (isRoot) {
            // The generated classes always read their root from slot 0.
            slot = 0;
        } else if (tag instanceof String && ((String) tag).startsWith(BINDING_TAG_PREFIX)) {
            slot = parseSlot(((String) tag).substring(BINDING_TAG_PREFIX.length()));
        }
        if (slot < 0 && viewsWithIds != null && view.getId() != View.NO_ID) {
            slot = viewsWithIds.get(view.getId(), -1);
        }
        if (slot >= 0 && slot < bindings.length && bindings[slot] == null) {
            bindings[slot] = view;
        }
        if (view instanceof ViewGroup && !otherLayoutRoot) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapViews(group.getChildAt(i), false, bindings, viewsWithIds);
            }
        }
    }

    private static int parseSlot(String digits) {
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static boolean isLayoutRootTag(Object tag) {
        return tag instanceof String && ((String) tag).startsWith(LAYOUT_TAG_PREFIX);
    }

    @Nullable
    static ViewDataBinding getBinding(@NonNull View view) {
        Object binding = view.getTag(BINDING_TAG_KEY);
        return binding instanceof ViewDataBinding ? (ViewDataBinding) binding : null;
    }

    private static DataBindingComponent toComponent(Object bindingComponent) {
        if (bindingComponent == null || bindingComponent instanceof DataBindingComponent) {
            return (DataBindingComponent) bindingComponent;
        }
        throw new IllegalArgumentException("Binding component must be a DataBindingComponent, not "
                + bindingComponent.getClass().getName());
    }

    private void handleFieldChange(int localFieldId, Object sender, int fieldId) {
        if (onFieldChange(localFieldId, sender, fieldId)) {
            requestRebind();
        }
    }

    /**
     * Describes the {@code <include>}d layouts of a binding. No layout of this app includes a
     * bound layout, so nothing creates one; the type exists for the generated sIncludes fields.
     */
    protected static class IncludedLayouts {
        private IncludedLayouts() {
        }
    }

    /** Property callback registered on an observed field; forwards changes to its binding. */
    private static final class FieldListener extends Observable.OnPropertyChangedCallback {
        final WeakReference<ViewDataBinding> binding;
        final int localFieldId;
        final Observable target;

        FieldListener(ViewDataBinding binding, int localFieldId, Observable target) {
            this.binding = new WeakReference<>(binding);
            this.localFieldId = localFieldId;
            this.target = target;
        }

        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            ViewDataBinding owner = binding.get();
            if (owner == null) {
                sender.removeOnPropertyChangedCallback(this);
                return;
            }
            owner.handleFieldChange(localFieldId, sender, propertyId);
        }
    }
}
