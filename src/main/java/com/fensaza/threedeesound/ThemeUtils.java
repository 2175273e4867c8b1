/*
 * Resolves theme attributes to resource ids or to packed ARGB colours; both resolvers return 0
 * when the theme lacks the attribute.
 */
package com.fensaza.threedeesound;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Looks colours up in the app's themes. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme names; 0 when it names none. */
    public static int resolveResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // Passing true follows attribute references through to the final value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the theme applied over its own. */
    public static Context getThemedContext(final Context context, final int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** A colour attribute of the context's theme, whether a colour or a colour resource. */
    public static int resolveColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A nonzero resourceId means the value is a colour resource, such as a colour state list,
        // read through ContextCompat; otherwise data holds the colour itself.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** The theme's main text colour. */
    public static int getPrimaryColor(final Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour; the primary one at half strength where it has none. */
    public static int getSecondaryColor(final Context themed, final int primaryColor) {
        final int color = resolveColor(themed, android.R.attr.textColorSecondary);
        // A resolved colour of 0 also counts as none. E.g. primary 0xFF212121 gives 0x80212121,
        // because & binds before |.
        return color != 0 ? color : primaryColor & 0x00FFFFFF | 0x80000000;
    }
}
