/*
 * Turns automatic click tracking on or off by registering or unregistering one shared
 * ActivityTracker with the application. When that tracker sees an activity resume, it calls
 * trackActivity. trackActivity walks the content view and gives one shared ClickDelegate to every
 * Button whose hash code is not in the excluded set. The excluded set is public static state that
 * ActivityTracker also prunes when an activity is destroyed.
 */
package com.ralsadex.statisticsdk.autotrace;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.View.AccessibilityDelegate;
import android.view.ViewGroup;
import android.widget.Button;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;

public class AutoTrace {
    private static final ActivityTracker activityTracker = new ActivityTracker();
    /**
     * Hash codes of buttons that must not get the click delegate; matching is only by hashCode, so
     * any view with an equal hash is treated as excluded.
     */
    public static HashSet<Integer> excludedViewHashes = new HashSet<>();
    private static final ClickDelegate clickDelegate = new ClickDelegate();
    public static boolean trackingEnabled = false;

    /**
     * Throws below API 14 before any state changes; the context's application context must be an
     * Application, or the cast fails.
     */
    public static void setTrackingEnabled(Context context, boolean enabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            throw new RuntimeException("AutoTrace requires android os version is no less than android 4.0|14");
        }
        Application application = (Application) context.getApplicationContext();
        trackingEnabled = enabled;
        if (enabled) {
            application.registerActivityLifecycleCallbacks(activityTracker);
        } else {
            application.unregisterActivityLifecycleCallbacks(activityTracker);
        }
    }

    public static void trackActivity(Activity activity) {
        installClickDelegate(activity.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    /**
     * Looks up getAccessibilityDelegate by reflection and returns null after printing the stack
     * trace if the method is missing, inaccessible or throws.
     */
    public static AccessibilityDelegate findAccessibilityDelegate(View view) {
        AccessibilityDelegate accessibilityDelegate = null;
        try {
            Method accessibilityDelegateMethod = view.getClass().getMethod("getAccessibilityDelegate");
            accessibilityDelegate = (AccessibilityDelegate) accessibilityDelegateMethod.invoke(view);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return accessibilityDelegate;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void installClickDelegate(View view) {
        // A null view ends the walk, so an activity with no content view is left untouched.
        if (view == null) return;
        if (view instanceof ViewGroup) {
            int childCount = ((ViewGroup) view).getChildCount();
            for (int i = 0; i < childCount; i++) {
                installClickDelegate(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof Button) {
            // The isEmpty test only short-circuits the lookup; an excluded button keeps whatever
            // delegate it already had.
            if (!excludedViewHashes.isEmpty() && excludedViewHashes.contains(view.hashCode()))
                return;
            // Every tracked button shares the single ClickDelegate, which replaces any delegate
            // the button had before.
            view.setAccessibilityDelegate(clickDelegate);
        }
    }
}
