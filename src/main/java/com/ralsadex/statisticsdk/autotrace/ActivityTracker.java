/*
 * Listens to activity lifecycle callbacks once AutoTrace registers it with the application. On
 * resume it stores the activity's simple class name in a shared static field that ClickDelegate
 * reads. It then sends a resume message to the statistics agent and installs the click delegate on
 * the buttons under the content view. On pause it sends a pause message. On destroy it removes
 * that activity's button hash codes from AutoTrace's excluded set. Activities implementing
 * TraceExempt are skipped on resume and pause only, not on destroy.
 */
package com.ralsadex.statisticsdk.autotrace;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralsadex.statisticsdk.agent.StatisticsAgent;
import com.ralsadex.statisticsdk.util.Logger;

import java.util.HashSet;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Simple class name of the last resumed non-exempt activity; null until the first resume and
     * not cleared on pause, so ClickDelegate keeps using it until another activity resumes.
     */
    public static String currentActivityName;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof TraceExempt) return;
        String activityName = activity.getClass().getSimpleName();
        currentActivityName = activityName;
        StatisticsAgent.getInstance().sendMessage(StatisticsAgent.MSG_RESUME, activityName);
        long timeMillis = System.currentTimeMillis();
        // Runs after the name is stored, so clicks reported by ClickDelegate carry the new
        // activity's name; the elapsed time is written to the debug log below.
        AutoTrace.trackActivity(activity);
        Logger.logDebug(activityName);
        Logger.logDebug("register Time:" + (System.currentTimeMillis() - timeMillis) + "ms");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity instanceof TraceExempt) return;
        StatisticsAgent.getInstance().sendMessage(StatisticsAgent.MSG_PAUSE, activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        HashSet<Integer> hashCodes = new HashSet<>();
        collectButtonHashes(activity.getWindow().getDecorView().findViewById(android.R.id.content), hashCodes);
        // Keeps the excluded set from growing with buttons of destroyed activities; only buttons
        // still attached under the content view are found and removed.
        AutoTrace.excludedViewHashes.removeAll(hashCodes);
    }

    /**
     * Recurses depth-first through ViewGroups and adds the hash code of each Button found; other
     * leaf views are ignored, and a null view such as a missing content view ends that branch.
     */
    public void collectButtonHashes(View view, HashSet<Integer> hashCodes) {
        if (view == null) return;
        if (view instanceof ViewGroup) {
            int childCount = ((ViewGroup) view).getChildCount();
            for (int i = 0; i < childCount; i++) {
                collectButtonHashes(((ViewGroup) view).getChildAt(i), hashCodes);
            }
        } else if (view instanceof Button) {
            hashCodes.add(view.hashCode());
        }
    }
}
