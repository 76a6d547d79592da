// Stand-in for the Android data-binding runtime, which no Maven registry serves.
package androidx.databinding.adapters;

import android.text.Spanned;
import android.widget.TextView;

/** Text getters and setters used by bound and two-way bound TextViews and EditTexts. */
public class TextViewBindingAdapter {
    private TextViewBindingAdapter() {
    }

    /**
     * Sets the text unless the view already shows the same characters, so that rebinding an
     * EditText to the value it just produced keeps its cursor and selection. Styled text
     * (Spanned) is set unless it is equal to the current text, since its spans may differ.
     */
    public static void setText(TextView view, CharSequence text) {
        CharSequence old = view.getText();
        if (text == old) {
            return;
        }
        if (text instanceof Spanned) {
            if (text.equals(old)) {
                return;
            }
        } else if (sameChars(text, old)) {
            return;
        }
        view.setText(text);
    }

    /** The view's current text as a String (never null). */
    public static String getTextString(TextView view) {
        CharSequence text = view.getText();
        return text == null ? "" : text.toString();
    }

    private static boolean sameChars(CharSequence a, CharSequence b) {
        int length = a == null ? 0 : a.length();
        if (length != (b == null ? 0 : b.length())) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (a.charAt(i) != b.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
