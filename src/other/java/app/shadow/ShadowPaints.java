/*
 * Holds paints, a path, and three shades derived from one base color for drawing a shadow;
 * applyColor recomputes the shades and sets the color paint to the start shade.
 */
package app.shadow;

import android.graphics.Paint;
import android.graphics.Path;

public final class ShadowPaints {

    /**
     * Static arrays shared by every instance, one sized for three stops and one for four; the
     * color arrays start as zeros.
     */
    public static final int[] shadowColors = new int[3];

    public static final float[] shadowStops = {0.0f, 0.5f, 1.0f};

    public static final int[] spotColors = new int[4];

    /**
     * The first two spot stops both sit at 0, so the four colors map onto only three distinct
     * positions.
     */
    public static final float[] spotStops = {0.0f, 0.0f, 0.5f, 1.0f};
    public final Paint blurPaint;
    public final Paint blurPaintCopy;
    public final Paint clearPaint;
    public final Paint colorPaint;
    public int startColor;
    public int middleColor;
    public int endColor;
    public final Path path = new Path();

    public ShadowPaints() {
        Paint clearPaint = new Paint();
        this.clearPaint = clearPaint;
        Paint colorPaint = new Paint();
        this.colorPaint = colorPaint;
        // applyColor must run after colorPaint is assigned, because it sets that paint's color.
        applyColor(-16777216);
        clearPaint.setColor(0);
        Paint blurPaint = new Paint(4);
        this.blurPaint = blurPaint;
        blurPaint.setStyle(Paint.Style.FILL);
        // The copy is made after the fill style is set, so it fills as well.
        this.blurPaintCopy = new Paint(blurPaint);
    }

    // Derives the start, middle and end colors from the base color.
    public final void applyColor(int color) {
        this.startColor = j0.a_2.e(color, 68);
        this.middleColor = j0.a_2.e(color, 20);
        this.endColor = j0.a_2.e(color, 0);
        this.colorPaint.setColor(this.startColor);
    }
}
