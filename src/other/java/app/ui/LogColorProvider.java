/*
 * Supplies a color int for the log viewer, chosen by mode. Mode 0 resolves the theme's
 * colorOnSurface attribute. Modes 1 to 3 load the debug, error and info tag colors, and any other
 * mode loads the warning tag color.
 */
package app.ui;

import android.util.TypedValue;

import app.rednomadvpn.client.R;

import i0.k_2;
import i0.o_2;

import java.util.regex.Pattern;

import l5.a_2;

import org.amnezia.awg.activity.LogViewerActivity;

public final class LogColorProvider implements a_2 {

    public final LogViewerActivity activity;
    public final int mode;

    public LogColorProvider(LogViewerActivity logViewerActivity, int i) {
        this.mode = i;
        this.activity = logViewerActivity;
    }

    @Override
    public final Object invoke() {
        int i = this.mode;
        LogViewerActivity logViewerActivity = this.activity;
        switch (i) {
            case 0:
                Pattern pattern = LogViewerActivity.LINE_PATTERN;
                TypedValue typedValue = new TypedValue();
                // With resolveRefs true the attribute is followed through references, so
                // typedValue.data holds the final color value rather than a resource reference.
                logViewerActivity.getTheme().resolveAttribute(R.attr.colorOnSurface, typedValue, true);
                return Integer.valueOf(typedValue.data);
            case 1:
                Pattern pattern2 = LogViewerActivity.LINE_PATTERN;
                ThreadLocal threadLocal = o_2.a;
                // Tag colors come from color resources, read through k_2.a, which is passed the
                // activity's resources and theme.
                return Integer.valueOf(k_2.a(logViewerActivity.getResources(), R.color.debug_tag_color, logViewerActivity.getTheme()));
            case 2:
                Pattern pattern3 = LogViewerActivity.LINE_PATTERN;
                ThreadLocal threadLocal2 = o_2.a;
                return Integer.valueOf(k_2.a(logViewerActivity.getResources(), R.color.error_tag_color, logViewerActivity.getTheme()));
            case 3:
                Pattern pattern4 = LogViewerActivity.LINE_PATTERN;
                ThreadLocal threadLocal3 = o_2.a;
                return Integer.valueOf(k_2.a(logViewerActivity.getResources(), R.color.info_tag_color, logViewerActivity.getTheme()));
            // Every mode above 3, and any negative mode, falls back to the warning color.
            default:
                Pattern pattern5 = LogViewerActivity.LINE_PATTERN;
                ThreadLocal threadLocal4 = o_2.a;
                return Integer.valueOf(k_2.a(logViewerActivity.getResources(), R.color.warning_tag_color, logViewerActivity.getTheme()));
        }
    }
}
