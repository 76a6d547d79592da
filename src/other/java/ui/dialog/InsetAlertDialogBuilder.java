/*
 * Builds alert dialogs whose window background is a shaped drawable inset from the window edges.
 * The constructor wraps the context in the dialog theme overlay, reads four insets and a fill
 * color from the alert dialog style, falling back to resource dimensions and the surface color,
 * and from API 28 applies the theme's dialog corner radius to the drawable's shape. create() then
 * installs that drawable, wrapped in an InsetDrawable, as the window background and attaches a
 * touch listener built from the dialog and the insets. The remaining setters write titles and
 * button texts straight into the builder's DialogParams.
 */
package ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

import app.rednomadvpn.client.R;

import app.ui.ClickListener;

import builder.BaseDialogBuilder;

import common.CoroutineBuilders;

import app.dispatch.AlertDialogHost;
import compat.DialogParams;

import java.util.WeakHashMap;

import overlay.ThemeOverlays;

import shape.ShapeAppearanceBuilder;
import shape.ShapedBackgroundDrawable;

import styleables.Styleable;

import tasks.TaskExecutor;

import themecheck.ThemeChecks;

import theming.ThemedContext;

import viewcompat.ViewHelper;
import viewcompat.ViewUtils;

/** Dialog builder that draws a shaped, inset background behind the dialog window. */
public final class InsetAlertDialogBuilder extends BaseDialogBuilder {
    /**
     * Shaped window background built once in the constructor; create() sets its elevation and
     * wraps it in the insets.
     */
    public final ShapedBackgroundDrawable background;
    /**
     * Background insets as physical left, top, right and bottom, already swapped for right-to-left
     * layouts.
     */
    public final Rect insets;

    /**
     * Layers the alert dialog style overlay on the context and, only when the theme attribute
     * resolves to a nonzero resource, wraps the result in a ThemedContext with that theme.
     */
    private static Context createDialogContext(Context context) {
        int themeResId = getDialogTheme(context);
        Context overlayContext = ThemeOverlays.wrap(context, null, R.attr.alertDialogStyle, R.style.MaterialAlertDialog_MaterialComponents);
        return themeResId != 0 ? new ThemedContext(overlayContext, themeResId) : overlayContext;
    }

    /**
     * Returns the resolved materialAlertDialogTheme data, or 0 when the attribute does not
     * resolve, which createDialogContext treats as no extra theme.
     */
    private static int getDialogTheme(Context context) {
        TypedValue typedValue = CoroutineBuilders.resolveAttribute(context, R.attr.materialAlertDialogTheme);
        return typedValue == null ? 0 : typedValue.data;
    }

    public InsetAlertDialogBuilder(Context context) {
        // Both helpers take the caller's context, not the wrapped one, so the theme id given to
        // the base builder matches the one used for wrapping.
        super(createDialogContext(context), getDialogTheme(context));
        // From here on every read uses the themed context held in params, so style lookups see the
        // overlay.
        DialogParams dialogParams = (DialogParams) this.params;
        Context dialogContext = dialogParams.context;
        Resources.Theme theme = dialogContext.getTheme();
        int[] emptyAttrs = new int[0];
        ThemeChecks.checkTheme(dialogContext, null, R.attr.alertDialogStyle, R.style.MaterialAlertDialog_MaterialComponents);
        ThemeChecks.checkAttributes(dialogContext, null, Styleable.alertDialogAttrs, R.attr.alertDialogStyle, R.style.MaterialAlertDialog_MaterialComponents, emptyAttrs);
        TypedArray attributes = dialogContext.obtainStyledAttributes(null, Styleable.alertDialogAttrs, R.attr.alertDialogStyle, R.style.MaterialAlertDialog_MaterialComponents);
        // As read here, indices 2, 3, 1 and 0 of alertDialogAttrs give start, top, end and bottom;
        // each falls back to its mtrl dimension when the style leaves it unset.
        int insetStart = attributes.getDimensionPixelSize(2, dialogContext.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_start));
        int insetTop = attributes.getDimensionPixelSize(3, dialogContext.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_top));
        int insetEnd = attributes.getDimensionPixelSize(1, dialogContext.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_end));
        int insetBottom = attributes.getDimensionPixelSize(0, dialogContext.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_bottom));
        // TypedArray instances are pooled and must not be read after recycle, so all four values
        // are taken first.
        attributes.recycle();
        // Right-to-left layout: start and end swap sides.
        if (dialogContext.getResources().getConfiguration().getLayoutDirection() == 1) {
            // E.g. start 24 and end 16 in a right-to-left layout become left 16 and right 24 in
            // the Rect below.
            int swap = insetEnd;
            insetEnd = insetStart;
            insetStart = swap;
        }
        // Kept for create(), which passes these four values to the InsetDrawable.
        this.insets = new Rect(insetStart, insetTop, insetEnd, insetBottom);
        // Resolved first so it can serve as the default when the style gives no color at index 4.
        int surfaceColor = TaskExecutor.resolveColor(dialogContext, InsetAlertDialogBuilder.class.getCanonicalName(), R.attr.colorSurface);
        // The style is read a second time because the first TypedArray is already recycled.
        TypedArray colorAttributes = dialogContext.obtainStyledAttributes(null, Styleable.alertDialogAttrs, R.attr.alertDialogStyle, R.style.MaterialAlertDialog_MaterialComponents);
        int color = colorAttributes.getColor(4, surfaceColor);
        colorAttributes.recycle();
        ShapedBackgroundDrawable backgroundDrawable = new ShapedBackgroundDrawable(dialogContext, null, R.attr.alertDialogStyle, R.style.MaterialAlertDialog_MaterialComponents);
        backgroundDrawable.initialize(dialogContext);
        backgroundDrawable.setFillColor(ColorStateList.valueOf(color));
        // android.R.attr.dialogCornerRadius exists only from API 28, so older versions keep the
        // drawable's default shape.
        if (Build.VERSION.SDK_INT >= 28) {
            TypedValue typedValue = new TypedValue();
            theme.resolveAttribute(android.R.attr.dialogCornerRadius, typedValue, true);
            float dimension = typedValue.getDimension(((DialogParams) this.params).context.getResources().getDisplayMetrics());
            // Type 5 is TypedValue.TYPE_DIMENSION; any other type, or a negative radius, leaves
            // the shape unchanged. E.g. 28dp at density 2.0 becomes 56.0 px and is set as the
            // corner radius.
            if (typedValue.type == 5 && dimension >= 0.0F) {
                // The shape appearance is copied to a builder, changed and rebuilt, then set back
                // on the drawable.
                ShapeAppearanceBuilder shapeBuilder = backgroundDrawable.state.shapeAppearance.toBuilder();
                shapeBuilder.setCornerRadius(dimension);
                backgroundDrawable.setShapeAppearance(shapeBuilder.build());
            }
        }
        this.background = backgroundDrawable;
    }

    @Override
    public final AlertDialogHost create() {
        // The base builder makes the dialog first; its window and decor view are then adjusted
        // before it is returned, so callers get it already styled.
        AlertDialogHost alertDialogHost = super.create();
        Window window = alertDialogHost.getWindow();
        View decorView = window.getDecorView();
        ShapedBackgroundDrawable backgroundDrawable = this.background;
        if (backgroundDrawable != null) {
            WeakHashMap viewMap = ViewUtils.viewMap;
            // Gives the drawable the decor view's elevation so both use the same value.
            backgroundDrawable.setElevation(ViewHelper.getElevation(decorView));
        }
        // Wraps the shaped drawable so the visible background sits inset from each window edge by
        // the stored amounts.
        window.setBackgroundDrawable(new InsetDrawable(backgroundDrawable, this.insets.left, this.insets.top, this.insets.right, this.insets.bottom));
        // Touches on the decor view go to a TunnelBindingAdapters built with the dialog and the
        // same insets.
        decorView.setOnTouchListener(new TunnelBindingAdapters(alertDialogHost, this.insets));
        return alertDialogHost;
    }

    // Ignores the given text and listener.
    @Override
    public final void setNeutralButton(CharSequence charSequence, final DialogInterface.OnClickListener onClickListener) {
        // Passing null to the base setter leaves no neutral text or listener whatever the caller
        // gives; setSpacerNeutralButton calls the base setter directly, so it is not affected.
        super.setNeutralButton(null, null);
    }

    /**
     * Resolves the text from the themed context at call time and writes it and the listener
     * straight into params without going through the base setters.
     */
    public final void setNegativeButtonTextRes(int textResId, DialogInterface.OnClickListener onClickListener) {
        DialogParams dialogParams = (DialogParams) this.params;
        dialogParams.negativeButtonText = dialogParams.context.getText(textResId);
        dialogParams.negativeButtonListener = onClickListener;
    }

    /**
     * Same pattern as the negative setter, for the positive button.
     */
    public final void setPositiveButtonTextRes(int textResId, DialogInterface.OnClickListener onClickListener) {
        DialogParams dialogParams = (DialogParams) this.params;
        dialogParams.positiveButtonText = dialogParams.context.getText(textResId);
        dialogParams.positiveButtonListener = onClickListener;
    }

    /**
     * A single space is non-empty text, so the base builder gets a neutral button with a blank
     * label and the given listener.
     */
    public final void setSpacerNeutralButton(ClickListener clickListener) {
        super.setNeutralButton(" ", clickListener);
    }

    /**
     * Reads the string through the themed context in params and overwrites any earlier title.
     */
    public final void setTitleResource(int textResId) {
        DialogParams dialogParams = (DialogParams) this.params;
        dialogParams.title = dialogParams.context.getText(textResId);
    }
}
