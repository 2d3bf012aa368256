/*
 * Runs on the agent's background handler thread and turns each queued message code into one call
 * on the StatisticsAgent it was built with, casting msg.obj to the type that call expects. Most
 * cases skip the call when obj is null, while the flush and interval-send cases need no payload.
 * Resume, pause and update-event calls are timed with wall-clock readings, and the elapsed
 * milliseconds are logged.
 */
package com.ralsadex.statisticsdk.agent;

import android.os.Handler;
import android.os.Message;

import com.ralsadex.statisticsdk.bean.ConfigItem;
import com.ralsadex.statisticsdk.bean.EventItem;
import com.ralsadex.statisticsdk.util.Logger;

class AgentMessageCallback implements Handler.Callback {
    /**
     * Receives every dispatched call; it is set once in the constructor.
     */
    final StatisticsAgent agent;

    AgentMessageCallback(StatisticsAgent agent) {
        this.agent = agent;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Object obj = msg.obj;

        // Codes without a case, such as 2 and 3, do nothing and are still consumed.
        switch (msg.what) {
            case StatisticsAgent.MSG_RESUME:

                if (null != obj) {
                    // Wall-clock timing around the call, e.g. a begin of 1000 and an end of 1012
                    // logs "onResume:12ms".
                    long begin = System.currentTimeMillis();
                    agent.onResume((String) obj);
                    long used = System.currentTimeMillis() - begin;
                    Logger.logDebug("onResume:" + used + "ms");
                }
                break;
            case StatisticsAgent.MSG_PAUSE:

                if (null != obj) {
                    long begin = System.currentTimeMillis();
                    agent.onPause((String) obj);
                    long used = System.currentTimeMillis() - begin;
                    Logger.logDebug("onPause:" + used + "ms");
                }
                break;
            case StatisticsAgent.MSG_ADD_EVENT:
                if (null != obj) {
                    // Passed on uncast; recordEvent casts it to EventItem itself.
                    agent.recordEvent(obj);
                }
                break;
            case StatisticsAgent.MSG_PAGE_START:
                if (null != obj) {
                    agent.pageStart((String) obj);
                }
                break;
            case StatisticsAgent.MSG_PAGE_END:
                if (null != obj) {
                    agent.pageEnd((String) obj);
                }
                break;
            case StatisticsAgent.MSG_FLUSH://刷新缓存
                agent.flushCache();
                break;
            case StatisticsAgent.MSG_UPDATE_EVENT:
                if (null != obj) {
                    long begin = System.currentTimeMillis();
                    agent.updateEvent(obj);
                    long used = System.currentTimeMillis() - begin;
                    Logger.logInfo("onUpdateEvent:" + used + "ms");
                }
                break;
            case StatisticsAgent.MSG_INIT:
                if (null != obj) {
                    // The payload must be a ConfigItem, or the cast throws on the handler thread.
                    ConfigItem config = (ConfigItem) obj;
                    agent.applyConfig(config);
                }
                break;
            case StatisticsAgent.MSG_SINGLE_EVENT:
                if (null != obj) {
                    agent.sendSingleEvent((EventItem) obj);
                }
                break;
            // Posted by IntervalSendScheduler on each tick.
            case StatisticsAgent.MSG_INTERVAL_SEND:
                LogSendManager.getInstance().scheduleSend();
                break;
        }
        // Returning true tells Handler the message is consumed, so Handler's own handleMessage is
        // not called afterwards.
        return true;
    }
}
