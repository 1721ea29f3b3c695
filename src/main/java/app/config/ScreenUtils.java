package app.config;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

/** Sizes of the screen the viewer draws on, in pixels unless named otherwise. */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    /** Pixels per dp. */
    public static float getDensity(Context context) {
        return metrics(context).density;
    }

    /** Dots per inch. */
    public static int getDpi(Context context) {
        return metrics(context).densityDpi;
    }

    /** One dp in whole pixels, at least 1: the unit that scroll distances are counted in. */
    public static int getScrollUnit(Context context) {
        return Math.max(1, Math.round(getDensity(context)));
    }

    /** How far a touch may move before it counts as a drag. */
    public static int getTouchSlop(Context context) {
        return ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public static int statusBarHeight(Context context) {
        return systemDimension(context, "status_bar_height");
    }

    public static int navigationBarHeight(Context context) {
        return systemDimension(context, "navigation_bar_height");
    }

    private static int systemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id == 0 ? 0 : resources.getDimensionPixelSize(id);
    }
}
