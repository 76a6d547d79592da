// Stand-in for the Android data-binding runtime, which no Maven registry serves.
package androidx.databinding.adapters;

import android.content.res.ColorStateList;

/** Conversions that the binding classes apply to bound values. */
public class Converters {
    private Converters() {
    }

    /** A colour int as a one-colour state list, e.g. for setBackgroundTintList. */
    public static ColorStateList convertColorToColorStateList(int color) {
        return ColorStateList.valueOf(color);
    }
}
