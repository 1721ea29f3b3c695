package app.config;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity in front turned the way the rotation setting says: "auto" follows the
 * sensor, "portraitFixed" and "landscapeFixed" pin it.
 */
public final class ActivityTracker {
    private static WeakReference<Activity> current = new WeakReference<>(null);

    private ActivityTracker() {
    }

    /** Called when an activity comes to the front. */
    public static void track(Activity activity) {
        current = new WeakReference<>(activity);
        apply(activity);
    }

    /** Called after the rotation setting changed. */
    public static void notifyChanged(Context context) {
        if (context instanceof Activity) current = new WeakReference<>((Activity) context);
        Activity activity = current.get();
        if (activity != null) apply(activity);
    }

    private static void apply(Activity activity) {
        String orientation = AppPrefs.INSTANCE.getScreenOrientation(activity);
        if ("portraitFixed".equals(orientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("landscapeFixed".equals(orientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
