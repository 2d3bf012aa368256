/*
 * Collects sessions, pages, custom events and errors into one shared FlatBufferBuilder and saves
 * them as FlatBuffers files, as a lazily created singleton. Callers post message codes through
 * sendMessage or sendEmptyMessage to a background HandlerThread, whose AgentMessageCallback calls
 * the package methods here one message at a time. An onResume after a gap longer than the session
 * interval clears the offset lists, merges the last saved session into its data file and schedules
 * a send. onPause closes pages, builds the session and an AppData root, saves it as the last
 * session, and marks collection full once the buffer reaches 300 KB. Update events and single
 * events use their own builders and files.
 */
package com.ralsadex.statisticsdk.agent;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.flatbuffers.FlatBufferBuilder;
import com.ralsadex.statisticsdk.bean.ConfigItem;
import com.ralsadex.statisticsdk.bean.EventItem;
import com.ralsadex.statisticsdk.bean.PageItem;
import com.ralsadex.statisticsdk.common.AppContextHolder;
import com.ralsadex.statisticsdk.flat.AppData;
import com.ralsadex.statisticsdk.flat.ErrorEncoder;
import com.ralsadex.statisticsdk.flat.EventRecord;
import com.ralsadex.statisticsdk.flat.PageEncoder;
import com.ralsadex.statisticsdk.flat.SessionEncoder;
import com.ralsadex.statisticsdk.flat.update.EventList;
import com.ralsadex.statisticsdk.flat.update.UpdateEvent;
import com.ralsadex.statisticsdk.net.HttpSender;
import com.ralsadex.statisticsdk.util.CacheFlusher;
import com.ralsadex.statisticsdk.util.CacheRemover;
import com.ralsadex.statisticsdk.util.DeviceInfo;
import com.ralsadex.statisticsdk.util.FlatFileStore;
import com.ralsadex.statisticsdk.util.JsonConverter;
import com.ralsadex.statisticsdk.util.Logger;
import com.ralsadex.statisticsdk.util.NetUtils;
import com.ralsadex.statisticsdk.util.PreferenceUtils;
import com.ralsadex.statisticsdk.util.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据收集的核心模块代理类
 */
public class StatisticsAgent {
    private static StatisticsAgent instance;
    //Handler消息标示
    public static final int MSG_RESUME = 0;
    public static final int MSG_PAUSE = 1;
    public static final int MSG_UNUSED_2 = 2;
    public static final int MSG_UNUSED_3 = 3;
    public static final int MSG_ADD_EVENT = 4;
    public static final int MSG_PAGE_START = 5;
    public static final int MSG_PAGE_END = 6;
    public static final int MSG_FLUSH = 7;
    public static final int MSG_UPDATE_EVENT = 8;
    public static final int MSG_INIT = 9;
    public static final int MSG_SINGLE_EVENT = 10;
    public static final int MSG_INTERVAL_SEND = 999;

    /**
     * Sentinel page name: pageEnd pops every open page for it, and onPause ends pages for it even
     * when autoTrace is off.
     */
    public static final String EXIST_FLAG = "exist_flag";

    /**
     * Bound to handlerThread's looper, and replaced together with the thread by initHandler.
     */
    private Handler handler;
    private HandlerThread handlerThread;



    //最大数据长度，如果累积的数据超过300k会停止收集
    private static int MAX_DATA_SIZE = 300 * 1024;

    //是否自动页面埋点
    public static boolean autoTrace = true;

    //记录Session开始时间，从Activity Resume到Activity Pause等于一个Session
    private long sessionStartTime = 0;
    /**
     * Wall-clock time of the last onPause; it starts at 0, so the first onResume sees a gap of the
     * whole epoch time and normally starts a new session.
     */
    private long pauseTime;
    /**
     * Keeps resume and pause paired: onResume sets it, onPause clears it, and each refuses to run
     * twice in a row.
     */
    private boolean resumed = false;

    /**
     * The offsets stored in the four id lists are positions in this buffer and mean something only
     * for the builder that created them.
     */
    private static FlatBufferBuilder builder = new FlatBufferBuilder(0);

    /**
     * Finished page offsets, which accumulate across resumes of one session until clearData.
     */
    private List<Integer> pageIds = new ArrayList<>();

    /**
     * Holds at most one session offset, since onPause clears the list before adding.
     */
    private List<Integer> sessionIds = new ArrayList<>();

    private List<Integer> eventIds = new ArrayList<>();

    private List<Integer> errorIds = new ArrayList<>();

    /**
     * Open pages with the innermost on top; pageEnd only compares against the top.
     */
    private Stack<PageItem> pageStack = new Stack<>();

    /**
     * Once onPause sets it, pageStart, pageEnd, recordEvent, onResume and onPause all return
     * early; recordError does not check it.
     */
    private static boolean dataFull = false;

    /**
     * Elapsed-realtime mark set only when onResume starts a new session; onPause measures the
     * session length from it.
     */
    private long resumeElapsedTime;

    /**
     * Read from AppContextHolder when the singleton is constructed.
     */
    private Context context = AppContextHolder.context;

    public static StatisticsAgent getInstance() {
        // Double-checked: the outer test skips the lock once the agent exists, and the inner test
        // stops two threads that both saw null from creating two agents.
        if (instance == null) {
            synchronized (StatisticsAgent.class) {
                if (instance == null) {
                    instance = new StatisticsAgent();
                }
            }
        }
        return instance;
    }

    private StatisticsAgent() {
        initHandler();
    }

    private void initHandler() {
        // A background-priority thread on which every AgentMessageCallback case runs.
        handlerThread = new HandlerThread("statisticHandler", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), new AgentMessageCallback(this));
    }

    private void ensureHandlerAlive() {
        // Recreates the thread and handler when the old thread has not started or is no longer
        // alive, so messages are not posted to a dead looper.
        if (handlerThread == null || !handlerThread.isAlive()) {
            initHandler();
        }
    }

    public void sendMessage(int what, Object obj) {
        ensureHandlerAlive();
        Message message = handler.obtainMessage(what, obj);
        handler.sendMessage(message);
    }

    public void sendEmptyMessage(int what) {
        ensureHandlerAlive();
        handler.sendEmptyMessage(what);
    }

    /**
     * 刷新缓存
     */
    final void flushCache() {
        CacheFlusher.getInstance().flush();
    }

    /**
     * page start启动事件
     */
    void pageStart(String pageName) {
        Logger.logDebug("Jump into page:" + pageName);
        if (dataFull) {
            Logger.logDebug("the data is full,stop collecting data!");
            return;
        }

        PageItem item = new PageItem(pageName);
        // Elapsed realtime rather than wall time, so popPage can derive the start without being
        // affected by clock changes.
        item.setElapsedTime(SystemClock.elapsedRealtime());
        pageStack.push(item);
    }

    void pageEnd(String pageName) {
        Logger.logDebug("Jump out page:" + pageName);

        if (dataFull) {
            Logger.logDebug("the data is full,stop collecting data!");
            return;
        }

        if (pageStack.isEmpty()) {
            Logger.logError(pageName + ":didn't call onPageStart");
            return;
        }

        //start page 和 onpage可能出现不匹配的情况，下面只检查栈顶的page是否匹配
        PageItem item = pageStack.peek();

        // Only the top is compared: ending a page that is open but not on top logs an error and
        // leaves the stack unchanged.
        if (item.getPageName().equals(pageName)) {
            popPage();
        } else if (pageName.equals(EXIST_FLAG)) {
            //收到退出标记时，把栈中所有未pop的page强制pop掉
            int size = pageStack.size();
            // The size is read once because popPage shrinks the stack, e.g. three open pages give
            // three pops and an empty stack.
            for (int i = 0; i < size; i++) {
                popPage();
            }
        } else {
            Logger.logError(item.getPageName() + "---" + pageName + "Page parse error");
        }
    }

    private void popPage() {
        PageItem item = pageStack.pop();
        //用SystemClock.elapsedRealtime()的差值推算页面开始时间
        long endTime = System.currentTimeMillis();
        item.setEndTime(endTime);
        // The start is derived backwards from the wall-clock end: a page entered 5,000 ms of
        // elapsed time ago that ends at 1,000,000 gets a start of 995,000.
        item.setStartTime(endTime - (SystemClock.elapsedRealtime() - item.getElapsedTime()));
        // The name string is written before createPage builds the table, as FlatBufferBuilder does
        // not allow creating strings inside an unfinished table.
        int name = builder.createString(item.getPageName());
        int page = PageEncoder.createPage(builder, name, item.getStartTime(), item.getEndTime());
        // Only the offset is kept; onPause attaches it to the session.
        pageIds.add(page);
    }

    /**
     * 自定义数据功能实现
     */
    void recordEvent(Object obj) {
        if (dataFull) {
            Logger.logDebug("the data is full,stop collecting data!");
            return;
        }

        EventItem item = (EventItem) obj;

        int params;
        if (item.getEventParamMap() != null) {
            //序列化事件上传数据到json string
            String paramsString = paramsToJson(item.getEventParamMap()).toString();
            Logger.logDebug("event params：" + paramsString);
            params = builder.createString(paramsString);
        } else {
            // Absent params are stored as an empty string, so each record has a params offset.
            params = builder.createString("");
        }

        int name = builder.createString(item.getEventName());

        int event = EventRecord.createEventRecord(builder, item.getStartTime(),
                item.getEventValue(), name, params, item.getEventType());

        // Events stay as offsets until finishBuffer puts them into the AppData events vector.
        eventIds.add(event);
    }

    /**
     * 序列化json参数
     */
    private JSONArray paramsToJson(Map<String, String> params) {
        JSONArray json = new JSONArray();
        // Each entry becomes {"k":key,"v":value} in map iteration order; an entry whose put throws
        // is skipped and the rest are still added.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("k", entry.getKey());
                jsonObject.put("v", entry.getValue());
                json.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * session start启动事件
     *
     * @param pageName 启动的Activity
     */
    final void onResume(String pageName) {
        if (dataFull) {
            Logger.logDebug("the data is full,stop collecting data!");
            return;
        }

        // A second resume without a pause is rejected and logged.
        if (resumed) {
            Logger.logError(pageName + ": didn't call onPause");
            return;
        }

        // With a 30,000 ms session interval, a 45,000 ms gap since the last pause starts a new
        // session, while a 10,000 ms gap continues the old one.
        long sessionInterval = System.currentTimeMillis() - pauseTime;

        if (sessionInterval > AgentPrefs.getSessionInterval(context)) {
            // Drops the previous session's offsets; the builder itself is kept.
            clearData();
            resumeElapsedTime = SystemClock.elapsedRealtime();
            long integrateBegin = System.currentTimeMillis();
            // Merges the last saved session into its data file before a send is scheduled.
            integrateData();
            Logger.logDebug("integrateDataTime:" + (System.currentTimeMillis() - integrateBegin) + "ms");
            LogSendManager.getInstance().scheduleSend();
        }

        Logger.logDebug("mAutoTrace:" + autoTrace + "----" + PreferenceUtils.processName);
        // With autoTrace, each resume opens a page named after the activity; otherwise pages come
        // only from explicit page-start messages.
        if (autoTrace) {
            pageStart(pageName);
        }

        resumed = true;
    }

    final synchronized void onPause(String pageName) {
        if (dataFull) {
            Logger.logDebug("the data is full,stop collecting data!");
            return;
        }

        if (!resumed) {
            Logger.logError(pageName + ":didn't call onResume");
            return;
        }
        // EXIST_FLAG ends pages even when autoTrace is off, popping every open page through
        // pageEnd.
        if (autoTrace || pageName.equals(EXIST_FLAG)) {
            pageEnd(pageName);
        }
        // The session start comes from pauseTime minus the elapsed span since resumeElapsedTime,
        // e.g. a pause at 2,000,000 after 600,000 ms elapsed gives 1,400,000.
        pauseTime = System.currentTimeMillis();

        //使用Elapsed的方式推算session开始时间
        sessionStartTime = pauseTime - (SystemClock.elapsedRealtime() - resumeElapsedTime);

        // Each page offset collected since the session began goes into the vector, including pages
        // from earlier resumes of the same session.
        int pages = SessionEncoder.createPagesVector(builder, toIntArray(pageIds));
        int session = SessionEncoder.createSession(builder, sessionStartTime, pauseTime, pages);
        // The single session entry is rebuilt on each pause, so the saved AppData covers the whole
        // session so far.
        sessionIds.clear();
        sessionIds.add(session);
        finishBuffer();

        // The next onResume that starts a new session reads this back in integrateData.
        FlatFileStore.getInstance().saveLastSession(builder);
        // Capacity, not written length, is compared, so the check trips once the backing buffer
        // has grown to at least 307,200 bytes.
        if (builder.dataBuffer().capacity() >= MAX_DATA_SIZE) {
            //到达缓存上限，不在记录任何数据
            dataFull = true;
            // The fresh builder releases the full buffer, and dataFull stops further collection.
            builder = new FlatBufferBuilder(0);
        }
        resumed = false;
    }

    /**
     * Runs on the caller's thread, closing an open session with EXIST_FLAG so every open page is
     * popped; it does nothing when no session is open.
     */
    public void pauseIfResumed() {
        if (resumed) {
            onPause(EXIST_FLAG);
        }
    }

    /**
     * list 转 array
     */
    private int[] toIntArray(List<Integer> list) {
        // A null list maps to null, and an empty list gives a zero-length array.
        if (list == null) {
            return null;
        }
        int[] result = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * Empties all four offset lists and resets the full flag.
     */
    private void clearData() {
        sessionIds.clear();
        pageIds.clear();
        eventIds.clear();
        errorIds.clear();
        dataFull = false;
    }

    private void finishBuffer() {
        // The vectors are built before startAppData, as no other object may be created while the
        // table is open.
        int sessions = AppData.createSessionsVector(builder, toIntArray(sessionIds));
        int events = AppData.createEventsVector(builder, toIntArray(eventIds));
        int errors = AppData.createExceptionsVector(builder, toIntArray(errorIds));
        AppData.startAppData(builder);
        AppData.addSessions(builder, sessions);
        AppData.addEvents(builder, events);
        AppData.addExceptions(builder, errors);
        // The session start becomes the date that integrateData later uses to pick the data file.
        AppData.addDate(builder, sessionStartTime);
        int appData = AppData.endAppData(builder);
        builder.finish(appData);
    }

    /**
     * Rewrites the stored update-event list: entries with other names are copied unchanged, and an
     * entry with this name is dropped and re-added at the end with its count one higher, e.g. 4
     * becomes 5, while a new name starts at 1.
     */
    void updateEvent(Object obj) {
        EventItem item = (EventItem) obj;
        //读取已有updateEvents
        EventList eventList = FlatFileStore.getInstance().readUpdateEvents();
        FlatBufferBuilder builderUpdate = new FlatBufferBuilder(0);
        ArrayList<Integer> updateEventIds = new ArrayList<>();
        int count = 1;
        if (eventList != null) {
            for (int i = 0; i < eventList.eventCount(); i++) {
                try {
                    //遍历已有的所有conf
                    UpdateEvent conf = eventList.event(i);
                    //读取该conf的次数
                    int confCount = conf.count();
                    //读取该conf的name
                    String confName = eventList.event(i).eventName();
                    //比较一下该conf是否是新加的那个
                    if (item.getEventName().equals(confName)) {
                        //是则次数加1
                        count = confCount + 1;
                    } else {
                        //不是则次数不变，一并放入当前builder
                        int confNameID = builderUpdate.createString(confName);
                        // Copies are rebuilt in the new builder because offsets from the read list
                        // do not belong to it.
                        int paramsID = builderUpdate.createString(conf.eventParams());
                        int confID = UpdateEvent.createUpdateEvent(builderUpdate, conf.time(), conf.eventType(), conf.count(), confNameID, paramsID);
                        updateEventIds.add(confID);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    recordError(e);
                    // On any read failure the stored list is left as it was and the error goes
                    // into the shared builder.
                    return;
                }
            }
        }
        //放入新加的conf
        int confNameID = builderUpdate.createString(item.getEventName());
        int paramsID = builderUpdate.createString(item.getEventParamMap() != null ? paramsToJson(item.getEventParamMap()).toString() : "");
        // Stamped with the current time, not the item's start time.
        int confID = UpdateEvent.createUpdateEvent(builderUpdate, System.currentTimeMillis(), item.getEventType(), count, confNameID, paramsID);
        updateEventIds.add(confID);
        int events = EventList.createEventsVector(builderUpdate, toIntArray(updateEventIds));
        EventList.startEventList(builderUpdate);
        EventList.addEvents(builderUpdate, events);
        int end = EventList.endEventList(builderUpdate);
        builderUpdate.finish(end);
        //保存updateEvents
        FlatFileStore.getInstance().saveUpdateEvents(builderUpdate);
        Logger.logInfo("save updateEvents");
    }

    public synchronized void recordError(Throwable e) {
        // A null or empty message records nothing.
        String errorMsg = e.getMessage();
        if (TextUtils.isEmpty(errorMsg)) {
            return;
        }
        int appVersion = builder.createString(DeviceInfo.getAppVersionName(context));
        // The cast keeps the low 16 bits. For example, a version code of 70000 becomes 4464.
        short versionNumber = (short) DeviceInfo.getAppVersionCode(context);
        int errorMessage = builder.createString(errorMsg);
        int stacktrace = builder.createString(Log.getStackTraceString(e));


        int error = ErrorEncoder.createError(builder, System.currentTimeMillis(), versionNumber, appVersion, errorMessage, stacktrace);
        // The offset is queued for the next finishBuffer.
        errorIds.add(error);
    }

    private void integrateData() {
        AppData lastSession = FlatFileStore.getInstance().readLastSession();

        // Nothing is merged when no last session has been saved.
        if (lastSession != null) {
            try {
                // The last session's date is the key of the data file that is read, merged with it
                // and written back.
                long backupTime = lastSession.date();
                AppData backupData = FlatFileStore.getInstance().readDataFile(backupTime);

                //合并数据
                FlatBufferBuilder builder = FlatFileStore.getInstance().mergeAppData(backupData, lastSession);
                FlatFileStore.getInstance().saveDataFile(builder, backupTime);

                Logger.logDebug("integrateData complete！");
            } catch (Exception e) {
                e.printStackTrace();
                recordError(e);
            }
        }
    }

    void applyConfig(ConfigItem config) {
        // Only fields that are set overwrite stored settings; empty strings, a zero timeout and
        // null flags keep the earlier values.
        if (!TextUtils.isEmpty(config.appKey)) {
            AgentPrefs.setAppKey(context, config.appKey);
        }

        if (!TextUtils.isEmpty(config.channel)) {
            AgentPrefs.setChannel(context, config.channel);
        }

        if (!TextUtils.isEmpty(config.domain)) {
            AgentPrefs.setCachedServerDomain(context, config.domain);
        }

        if (0 != config.sessionTimeOut) {
            AgentPrefs.setSessionInterval(context, Unit.convert2Ms(config.sessionTimeOut, Unit.SECOND));
        }

        if (null != config.enableReport) {
            AgentPrefs.setReportEnabled(context, config.enableReport);
        }

        if (null != config.wifiOnly) {
            AgentPrefs.setWifiOnly(context, config.wifiOnly);
        }

        if (null != config.noDiagnosticReport) {
            // The stored flag is the inverse of noDiagnosticReport.
            AgentPrefs.setDiagnosticCheckEnabled(context, !config.noDiagnosticReport);
        }

        if (null != config.experienceImprove) {
            AgentPrefs.setDefaultDiagnosticAllowed(context, config.experienceImprove);
        }

        // Each config with catchException true wraps the current default handler again, chaining
        // the CrashHandler in front of it.
        if (null != config.catchException && config.catchException) {
            Thread.setDefaultUncaughtExceptionHandler(
                    new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
        }

        // The interval comes from LogSendManager, not from the config; zero starts no scheduler
        // here.
        if (0 != LogSendManager.intervalMillis) {
            IntervalSendScheduler.getInstance().setIntervalMillis(LogSendManager.intervalMillis);
            IntervalSendScheduler.getInstance().start();
        }
        //处理完配置项即刷新缓存
        flushCache();
        Logger.logDebug("init complete!");
    }

    void sendSingleEvent(EventItem item) {
        // A separate builder keeps the single event out of the shared session buffer.
        FlatBufferBuilder builder = new FlatBufferBuilder(0);
        int params;
        if (item.getEventParamMap() != null) {
            //序列化事件上传数据到json string
            String paramsString = paramsToJson(item.getEventParamMap()).toString();
            Logger.logDebug("event params：" + paramsString);
            params = builder.createString(paramsString);
        } else {
            params = builder.createString("");
        }

        int name = builder.createString(item.getEventName());
        // The strings are created above before the record table is started.
        EventRecord.startEventRecord(builder);
        EventRecord.addTimestamp(builder, item.getStartTime());
        EventRecord.addValue(builder, item.getEventValue());
        EventRecord.addName(builder, name);
        EventRecord.addParams(builder, params);
        EventRecord.addType(builder, item.getEventType());
        builder.finish(EventRecord.endEventRecord(builder));

        // Cached under the event name before sending, so it is kept when there is no network or
        // the send fails.
        FlatFileStore.getInstance().saveEventFile(builder, item.getEventName());
        Logger.logDebug("save SingleEvent:" + item.getEventName());


        String sendEventString = JsonConverter.buildSingleEventJson(context, item);
        if (NetUtils.isNetworkAvailable(context)) {
            HttpSender sender = new HttpSender();
            boolean success = sender.sendLog(context, sendEventString, 70000, 70000);
            if (success) {
                Logger.logDebug("singleEvent:" + item.getEventName() + " send successfully,delete cache");
                // The cached file is removed only after sendLog reports success.
                CacheRemover.removeEvent(context, item.getEventName());
            }
        }
    }
}
