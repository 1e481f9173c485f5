/*
 * Reads values from a context's theme. The attribute lookups give 0 when the attribute is not set,
 * and the colour helpers work on a context that getStyle has wrapped with a style.
 */
package com.dev.app.fadl.chakir;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours and styles read from the current theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute points at (a style, say), or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, an attribute that points at another attribute is followed to its
        // final value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour a theme attribute holds, or 0. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** A context that draws with the given style laid over the context's theme. */
    public static Context getStyle(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The style's primary text colour: the colour of text and icons drawn on it. */
    public static int getPrimaryColor(Context styled) {
        TypedArray a = styled.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // Opaque white is used when the style sets no textColorPrimary, and the array is recycled
        // once it has been read.
        int color = a.getColor(0, 0xFFFFFFFF);
        a.recycle();
        return color;
    }

    /** The given colour dimmed, for a control that is off. */
    public static int getSecondaryColor(Context styled, int color) {
        // Keeps the red, green and blue bits and sets alpha to 0x66, e.g. 0xFF112233 becomes
        // 0x66112233.
        return (color & 0x00FFFFFF) | 0x66000000;
    }
}
