package com.cyvinia.lelepons;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes of the current theme or of a theme overlay such as the toolbar theme.
 */
public final class ThemeUtils {

    /**
     * Returns the resource id the attribute points at, or 0 when the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false a reference is not followed, so its target id can be returned.
        if (context.getTheme().resolveAttribute(attr, value, false)) {
            // For a reference the id is in data. Otherwise resourceId is the resource the value
            // came from, which may be 0.
            return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
        }
        return 0;
    }

    /**
     * Returns the colour the attribute resolves to, or 0 when the theme does not set it.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true references are followed to the final colour. A set colour of 0
        // can't be told from an unset one.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.data;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryColor(Context context) {
        return getAttrColor(context, R.attr.colorPrimary);
    }

    /**
     * The theme's secondary colour, or defaultColor when the theme sets none.
     */
    public static int getSecondaryColor(Context context, int defaultColor) {
        TypedValue value = new TypedValue();
        // This is the platform's attribute, not the app's R.attr, so themes that set only the
        // app's attribute get defaultColor.
        if (context.getTheme().resolveAttribute(android.R.attr.colorSecondary, value, true)) {
            return value.data;
        }
        return defaultColor;
    }
}
