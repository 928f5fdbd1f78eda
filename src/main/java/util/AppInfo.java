/*
 * Static helpers about the app: one keeps an application context for the process, the others read
 * the version code and load a tinted drawable.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * Facts about the installed app and its resources.
 */
public class AppInfo {
    static Context appContext;

    /**
     * Keeps the application context of the app's first component.
     */
    public static void init(Context context) {
        // The application context lives as long as the process, so keeping it in a static field
        // does not hold an activity alive.
        appContext = context.getApplicationContext();
    }

    /**
     * The package's versionCode, 0 when it cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            // With flags 0 only the basic package data is read, which includes versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Tints the drawable with the color. The tint sits in the drawable's shared state, so the
     * drawables this process loads later from that resource are tinted too.
     */
    public static Drawable tintDrawable(Context context, int drawableResId, int color) {
        Drawable drawable = context.getResources().getDrawable(drawableResId, context.getTheme());
        drawable.setTint(color);
        return drawable;
    }
}
