// Stand-in for the Android data-binding runtime, which no Maven registry serves.
package androidx.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Turns an inflated layout root into the binding class for that layout. The app supplies one
 * and registers it once, before any binding is inflated (for example in Application.onCreate):
 *
 * <pre>
 * DataBindingUtil.setDataBinderMapper((component, root, layoutId) -&gt; {
 *     if (layoutId == R.layout.tunnel_list_item) return new TunnelListItemBindingImpl(component, root);
 *     if (layoutId == R.layout.tunnel_list_fragment) return new TunnelListFragmentBindingImpl(component, root);
 *     return null;
 * });
 * </pre>
 */
public interface DataBinderMapper {
    /**
     * Returns a new binding for {@code root}, which was inflated from {@code layoutId}, or null
     * when this mapper knows no binding for that layout.
     */
    @Nullable
    ViewDataBinding getDataBinder(@Nullable DataBindingComponent component, @NonNull View root, int layoutId);
}
