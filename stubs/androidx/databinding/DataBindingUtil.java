// Stand-in for the Android data-binding runtime, which no Maven registry serves.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Entry points for inflating layouts into bindings and for finding the binding of a view.
 *
 * <p>The layout-id-to-binding-class table belongs to the app: it registers its
 * {@link DataBinderMapper} once with {@link #setDataBinderMapper} before the first binding is
 * inflated or bound (Application.onCreate is a good place; Robolectric runs it before each test).
 */
public class DataBindingUtil {
    private static volatile DataBinderMapper sMapper;

    private DataBindingUtil() {
    }

    /** Installs the app's layout-to-binding mapper, replacing any earlier one. */
    public static void setDataBinderMapper(@NonNull DataBinderMapper mapper) {
        sMapper = mapper;
    }

    /**
     * The component handed to bindings when the caller gives none. This app registers no
     * instance binding adapters, so it is always null.
     */
    @Nullable
    public static DataBindingComponent getDefaultComponent() {
        return null;
    }

    @NonNull
    public static <T extends ViewDataBinding> T inflate(@NonNull LayoutInflater inflater, int layoutId,
            @Nullable ViewGroup parent, boolean attachToParent) {
        return inflate(inflater, layoutId, parent, attachToParent, getDefaultComponent());
    }

    /**
     * Inflates {@code layoutId} (adding it to {@code parent} when {@code attachToParent} is true
     * and a parent is given) and returns the binding the mapper creates for its root view.
     * Layouts whose root is a {@code <merge>} are not supported.
     */
    @NonNull
    public static <T extends ViewDataBinding> T inflate(@NonNull LayoutInflater inflater, int layoutId,
            @Nullable ViewGroup parent, boolean attachToParent, @Nullable DataBindingComponent component) {
        boolean attached = parent != null && attachToParent;
        int childrenBefore = attached ? parent.getChildCount() : 0;
        View root = inflater.inflate(layoutId, parent, attachToParent);
        if (attached) {
            // inflate returned the parent; the layout's root is the view it just appended.
            int added = parent.getChildCount() - childrenBefore;
            if (added != 1) {
                throw new IllegalStateException("Inflating layout 0x" + Integer.toHexString(layoutId)
                        + " added " + added + " views to the parent; <merge> layouts are not supported");
            }
            root = parent.getChildAt(parent.getChildCount() - 1);
        }
        return bind(component, root, layoutId);
    }

    /**
     * Returns the binding whose layout contains {@code view}: the binding of the view itself or of
     * its nearest ancestor that is a bound layout root, or null when there is none.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T findBinding(@NonNull View view) {
        View current = view;
        while (current != null) {
            ViewDataBinding binding = ViewDataBinding.getBinding(current);
            if (binding != null) {
                return (T) binding;
            }
            if (ViewDataBinding.isLayoutRootTag(current.getTag())) {
                // The root of a binding layout that was never bound: the view has no binding.
                return null;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    /**
     * Returns the binding of {@code root}, an already inflated root of {@code layoutId}: its
     * existing binding if it has one, otherwise a new one from the mapper.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    static <T extends ViewDataBinding> T bind(@Nullable DataBindingComponent component, @NonNull View root, int layoutId) {
        ViewDataBinding existing = ViewDataBinding.getBinding(root);
        if (existing != null) {
            return (T) existing;
        }
        DataBinderMapper mapper = sMapper;
        if (mapper == null) {
            throw new IllegalStateException("No DataBinderMapper registered: call "
                    + "DataBindingUtil.setDataBinderMapper(...) before inflating or binding a layout");
        }
        ViewDataBinding binding = mapper.getDataBinder(component, root, layoutId);
        if (binding == null) {
            throw new IllegalArgumentException("The registered DataBinderMapper has no binding for layout 0x"
                    + Integer.toHexString(layoutId));
        }
        return (T) binding;
    }
}
