/*
 * Turns statistics into JSON strings with short keys, each ending with a "us" object filled by
 * AppKeyManager. buildSessionJson walks an AppData table into "se", "ex" and "ev" arrays and also
 * appends the update events currently stored on disk. The other build methods produce only parts
 * of that shape. Every build method returns "" instead of throwing when JSON building fails.
 */
package com.ralsadex.statisticsdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.ralsadex.statisticsdk.agent.AgentPrefs;
import com.ralsadex.statisticsdk.agent.StatisticsAgent;
import com.ralsadex.statisticsdk.appinfo.AppKeyManager;
import com.ralsadex.statisticsdk.bean.EventItem;
import com.ralsadex.statisticsdk.flat.AppData;
import com.ralsadex.statisticsdk.flat.EventRecord;
import com.ralsadex.statisticsdk.flat.update.EventList;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类用于生成不同的Json数据结构，
 * buildSessionJson：构造session+event+exception的Json数据结构
 * 从flat获取数据进行Json构造
 * buildEmptyJson：构造session、event、exception均为空的Json数据结构
 * buildInstallJson：仅构造用户信息(us)的Json数据结构
  */
public class JsonConverter {

    /**
     * Result shape: {"date", "se":[{"s","e","pg":[{"n","s","e"}]}],
     * "ex":[{"m","c","vc","vn","t"}], "ev":[...], "us":{...}}. Returns "" for a null appData or on
     * any failure.
     */
    public static String buildSessionJson(Context context, AppData appData) {
        JSONObject rootObject = new JSONObject();
        JSONArray sessionArray = new JSONArray();
        JSONArray exceptionArray = new JSONArray();
        JSONArray eventArray = new JSONArray();
        if(appData == null)
            return "";
        try {
            rootObject.put("date", appData.date());
            int pageCounter = 0;
            int exceptionCounter = 0;
            int eventCounter = 0;

            // The session, page, exception and event counters only feed the debug summary at the
            // end.
            int sessionCounter = appData.sessionCount();
            Logger.logDebug("Sessions count：" + appData.sessionCount());
            for (int i = 0; i < sessionCounter; i++) {
                JSONObject currentSession = new JSONObject();
                currentSession.put("s", appData.session(i).startTime());
                currentSession.put("e", appData.session(i).endTime());
                JSONArray pageArray = new JSONArray();
                for (int j = 0; j < appData.session(i).pageCount(); j++) {
                    pageCounter++;
                    JSONObject currentpage = new JSONObject();
                    currentpage.put("n", appData.session(i).page(j).name());
                    currentpage.put("s", appData.session(i).page(j).startTime());
                    currentpage.put("e", appData.session(i).page(j).endTime());
                    pageArray.put(currentpage);
                }
                currentSession.put("pg", pageArray);
                sessionArray.put(currentSession);
            }
            rootObject.put("se", sessionArray);


            exceptionCounter = appData.exceptionCount();
            for (int i = 0; i < exceptionCounter; i++) {
                JSONObject currentExceptions = new JSONObject();
                currentExceptions.put("m", appData.exception(i).message());
                currentExceptions.put("c", appData.exception(i).content());
                currentExceptions.put("vc", appData.exception(i).versionCode());
                currentExceptions.put("vn", appData.exception(i).versionName());
                currentExceptions.put("t", appData.exception(i).time());
                exceptionArray.put(currentExceptions);
            }
            rootObject.put("ex", exceptionArray);

            eventCounter = appData.eventCount();
            for (int i = 0; i < eventCounter; i++) {
                JSONObject currentEvents = new JSONObject();
                currentEvents.put("t", appData.event(i).startTime());
                currentEvents.put("d", appData.event(i).eventValue());
                currentEvents.put("c", appData.event(i).eventName());
                currentEvents.put("m", appData.event(i).eventType());
                String eventParams = appData.event(i).eventParams();
                // Stored params must parse as a JSON array. Any other text throws here, and the
                // whole call then returns "".
                if (!TextUtils.isEmpty(eventParams)) {
                    JSONArray events = new JSONArray(eventParams);
                    currentEvents.put("i", events);
                }
                eventArray.put(currentEvents);
            }

            // Update events are read from their file on every call and added after the AppData
            // events in the same "ev" array. They use "n" for a count where AppData events use "d"
            // for a value, and this method leaves the file in place.
            EventList eventList = FlatFileStore.getInstance().readUpdateEvents();
            if (eventList != null) {
                for (int j = 0; j < eventList.eventCount(); j++) {
                    eventCounter++;
                    JSONObject currentEvent = new JSONObject();
                    currentEvent.put("t", eventList.event(j).time());
                    currentEvent.put("c", eventList.event(j).eventName());
                    currentEvent.put("n", eventList.event(j).count());
                    currentEvent.put("m", eventList.event(j).eventType());
                    String eventParams = eventList.event(j).eventParams();
                    if (!TextUtils.isEmpty(eventParams)) {
                        JSONArray events = new JSONArray(eventParams);
                        currentEvent.put("i", events);
                    }
                    eventArray.put(currentEvent);
                }
            }
            // eventCounter now includes the update events, so the logged total can exceed
            // appData.eventCount().
            rootObject.put("ev", eventArray);

            JSONObject us = new JSONObject();
            // fillAppInfo fills the "us" object in place before it is attached to the root.
            AppKeyManager.getInstance().fillAppInfo(context, us);
            rootObject.put("us", us);

            String content = rootObject.toString();
            Logger.logDebug(
                    "sessions:" + sessionCounter + "---" +
                    "pages:" +      pageCounter + "\n" +
                    "events:" +     eventCounter + "\n" +
                    "exceptions:" + exceptionCounter);
            Logger.logDebug("data content:" + content);
            return content;

        }
        catch(Exception e)
        {
            e.printStackTrace();
            Logger.logError("flat convert to json error:" + e.toString());
            // Unlike the other build methods, this catch takes any Exception, and it passes the
            // exception to StatisticsAgent.recordError before "" is returned.
            StatisticsAgent.getInstance().recordError(e);
        }
        return "";
    }

    /**
     * Same top-level keys as buildSessionJson, but with empty "se", "ex" and "ev" arrays and with
     * "date" taken from AgentPrefs.getDateString instead of from an AppData.
     */
    public static String buildEmptyJson(Context context) {
        JSONObject rootObject = new JSONObject();
        JSONArray sessionArray = new JSONArray();
        JSONArray exceptionArray = new JSONArray();
        JSONArray eventArray = new JSONArray();
        try
        {
            rootObject.put("date", AgentPrefs.getDateString(context));
            rootObject.put("se", sessionArray);
            rootObject.put("ex", exceptionArray);
            rootObject.put("ev", eventArray);

            JSONObject us = new JSONObject();
            AppKeyManager.getInstance().fillAppInfo(context, us);
            rootObject.put("us", us);

            String content = rootObject.toString();
            Logger.logDebug("empty content：" + content);
            return content;
        } catch (JSONException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Holds only the "us" object, with no date and no activity arrays.
     */
    public static String buildInstallJson(Context context)
    {
        JSONObject rootObject = new JSONObject();
        try
        {
            JSONObject us = new JSONObject();
            AppKeyManager.getInstance().fillAppInfo(context, us);
            rootObject.put("us", us);
            String content = rootObject.toString();
            Logger.logDebug("installs info：" + content);
            return content;
        }catch (JSONException e)
        {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Holds a one-element "ev" array whose entry carries only "t", "d", "c" and "m", with no "i"
     * params and no "date", "se" or "ex" keys.
     */
    public static String buildSingleEventRecordJson(Context context, EventRecord eventRecord){
        JSONObject rootObject = new JSONObject();
        try
        {
            JSONObject us = new JSONObject();
            JSONArray eventArray = new JSONArray();

            JSONObject event = new JSONObject();
            event.put("t", eventRecord.startTime());
            event.put("d", eventRecord.eventValue());
            event.put("c", eventRecord.eventName());
            event.put("m", eventRecord.eventType());
            eventArray.put(event);
            rootObject.put("ev", eventArray);

            AppKeyManager.getInstance().fillAppInfo(context, us);
            rootObject.put("us", us);
            String content = rootObject.toString();

            Logger.logDebug("singleEvents info：" + content);
            return content;
        }catch (JSONException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Same layout as buildSingleEventRecordJson, but built from an in-memory EventItem and adding
     * "i" params when a parameter map is present.
     */
    public static String buildSingleEventJson(Context context, EventItem eventItem){
        JSONObject rootObject = new JSONObject();
        try
        {
            JSONObject us = new JSONObject();
            JSONArray eventArray = new JSONArray();

            JSONObject event = new JSONObject();
            event.put("t", eventItem.getStartTime());
            event.put("d", eventItem.getEventValue());
            event.put("c", eventItem.getEventName());
            event.put("m", eventItem.getEventType());
            String eventParams = null;
            if (eventItem.getEventParamMap() != null) {
                // The map is turned into a JSONArray, printed, and parsed back below. Example:
                // {"a":"1"} becomes [{"k":"a","v":"1"}]. An empty map gives "[]", which is not
                // empty text, so "i":[] is still written; a null map leaves "i" out.
                eventParams = mapToJsonArray(eventItem.getEventParamMap()).toString();
                Logger.logDebug("event params：" + eventParams);
            }
            if (!TextUtils.isEmpty(eventParams)) {
                JSONArray params = new JSONArray(eventParams);
                event.put("i", params);
            }
            eventArray.put(event);
            rootObject.put("ev", eventArray);

            AppKeyManager.getInstance().fillAppInfo(context, us);
            rootObject.put("us", us);
            String content = rootObject.toString();

            Logger.logDebug("singleEvent info：" + content);
            return content;
        }catch (JSONException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Produces one {"k","v"} object per entry, in the map's iteration order. A null value leaves
     * "v" out, because org.json's put removes the key for null. An entry whose put throws is
     * logged and skipped, and the loop continues.
     */
    public static JSONArray mapToJsonArray(Map<String, String> map) {
        JSONArray jsonArray = new JSONArray();
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            JSONObject jsonObject = new JSONObject();
            Map.Entry<String, String> entry = it.next();
            try {
                jsonObject.put("k", entry.getKey());
                jsonObject.put("v", entry.getValue());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }
}
