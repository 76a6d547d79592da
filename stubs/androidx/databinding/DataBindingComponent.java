// Stand-in for the Android data-binding runtime, which no Maven registry serves.
package androidx.databinding;

/**
 * Marker for the per-app component that the binding classes pass around. This app declares no
 * instance binding adapters, so the interface has no methods and the default component is null.
 */
public interface DataBindingComponent {
}
