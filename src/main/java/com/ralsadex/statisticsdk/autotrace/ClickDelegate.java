/*
 * Reports button clicks as timestamped events. It sees them through the accessibility events that
 * buttons send. Each event is named from the activity name that ActivityTracker stored on resume
 * and the button's text. The event is then posted to the statistics agent as an add-event message.
 */
package com.ralsadex.statisticsdk.autotrace;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;

import com.ralsadex.statisticsdk.agent.StatisticsAgent;
import com.ralsadex.statisticsdk.bean.EventItem;
import com.ralsadex.statisticsdk.util.Logger;

/**
 * Reports clicks on buttons as events named after the current activity.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ClickDelegate extends View.AccessibilityDelegate {

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        // The default behaviour runs first, so the accessibility event still goes out even when
        // nothing is reported.
        super.sendAccessibilityEvent(host, eventType);
        String activityName = ActivityTracker.currentActivityName;
        // Before any tracked activity has resumed there is no name to prefix the event with, so
        // nothing is reported.
        if (TextUtils.isEmpty(activityName)) return;
        if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            if (host instanceof Button) {
                StringBuilder builder = new StringBuilder();
                String text = ((Button) host).getText().toString();
                // Buttons without text are not reported.
                if (TextUtils.isEmpty(text)) return;
                // Example: a button labelled OK in MainActivity gives the event name
                // MainActivity_OK.
                builder.append(activityName).append("_")
                        .append(text);
                EventItem eventItem = new EventItem(System.currentTimeMillis(), builder.toString());
                StatisticsAgent.getInstance().sendMessage(StatisticsAgent.MSG_ADD_EVENT, eventItem);
                Logger.logDebug("AutoStat:" + text + " event");
            }
        }
    }
}
