/*
 * Static helpers that read the accent colour from the current theme and the label from the
 * application info; the private constructor keeps the class from being instantiated.
 */
package com.dev.app.fadl.chakir;

import android.content.Context;

/** Facts about the app itself. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The theme's accent colour. */
    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /** The resource of the app's name. */
    public static int getAppNameResId(Context context) {
        // labelRes is 0 when the manifest gives the label as a literal string rather than a
        // resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name as the launcher shows it; the number is what the caller keeps beside it. */
    public static String getAppName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
