/*
 * Static theme lookups that keep no state. Attributes are resolved against the theme of the
 * context passed in, so a context from wrapTheme yields that theme's values. getControlColor and
 * getSecondaryColor together give a control's active tint and its faded tint.
 */
package com.mivorio.dev473014.app741298;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that the theme attribute refers to, or 0 if the theme does not set it.
     */
    static int resolveResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // Passing true follows attribute references to the final value, so resourceId is that of
        // the resource itself, not of an intermediate attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The context with the given theme applied on top of its own.
     */
    static Context wrapTheme(final Context context, final int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour the theme gives to controls in the toolbar (colorControlNormal).
     */
    static int getControlColor(final Context themedContext) {
        return resolveColor(themedContext, R.attr.colorControlNormal);
    }

    /**
     * The colour shown for an inactive control: the given colour faded by the theme's
     * disabledAlpha.
     */
    static int getSecondaryColor(final Context themedContext, final int color) {
        final TypedArray a = themedContext.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // 0.5 is used when the theme sets no disabledAlpha.
        final float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only alpha is scaled and RGB is kept: an opaque colour (alpha 255) at 0.5 gives
        // Math.round(127.5), which is alpha 128.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The colour that the theme attribute sets, or 0 if it sets none.
     */
    static int resolveColor(final Context context, final int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // 0 is also transparent black, so a missing attribute cannot be told apart from a theme
        // that sets that colour.
        final int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
