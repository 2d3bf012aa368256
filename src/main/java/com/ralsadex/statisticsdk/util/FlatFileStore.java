/*
 * Reads and writes FlatBuffers statistics files in the app's files/log folder: per-day AppData
 * files, a last-session file, an update-events file and one file per event name. Each write takes
 * a finished FlatBufferBuilder and replaces the whole file. Each read loads the whole file and
 * returns null when it is missing, empty or cannot be decoded. mergeAppData re-encodes an old and
 * a new AppData into one builder, old entries first, and that builder can then be written with
 * saveDataFile. All access goes through one lazily created instance, which keeps the application
 * context it saw at creation.
 */
package com.ralsadex.statisticsdk.util;

import android.content.Context;

import com.google.flatbuffers.FlatBufferBuilder;
import com.ralsadex.statisticsdk.common.AppContextHolder;
import com.ralsadex.statisticsdk.flat.AppData;
import com.ralsadex.statisticsdk.flat.ErrorEncoder;
import com.ralsadex.statisticsdk.flat.EventRecord;
import com.ralsadex.statisticsdk.flat.PageEncoder;
import com.ralsadex.statisticsdk.flat.SessionEncoder;
import com.ralsadex.statisticsdk.flat.update.EventList;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps FlatBuffers-encoded statistics as files under the app's files/log directory. Every file
 * name carries PreferenceUtils.processName, so each process reads and writes only its own files.
 */
public class FlatFileStore {

    static final String LOG_DIR = "log";
    /**
     * File names are fixed when the class is loaded, so PreferenceUtils.processName must already
     * hold its final value by then. With processName "main" this line gives "main_exception.bin".
     */
    private static final String exceptionFileName = PreferenceUtils.processName + "_" + "exception.bin";
    private static final String updateEventsFileName = PreferenceUtils.processName + "_" + "updateEvents.bin";
    private static final String lastSessionFileName = PreferenceUtils.processName + "_" + "lastSession.bin";
    private static final String eventFileName = PreferenceUtils.processName + "_" + "event.bin";

    /**
     * Day files are named "<date>_" plus this suffix, for example "<date>_main.bin" for process
     * "main", where the date text comes from TimeUtils.
     */
    public static final String dataFileSuffix = PreferenceUtils.processName + ".bin";

    /**
     * volatile lets the double-checked creation in getInstance hand a fully built object to other
     * threads.
     */
    private static volatile FlatFileStore instance;

    /**
     * Read once when the instance is built, so AppContextHolder.context must be set before the
     * first getInstance call.
     */
    private Context context = AppContextHolder.context;

    public static FlatFileStore getInstance() {
        if (instance == null) {
            synchronized (FlatFileStore.class) {
                if (instance == null) {
                    instance = new FlatFileStore();
                }
            }
        }
        return instance;
    }

    /**
     * After this delete, readUpdateEvents returns null until saveUpdateEvents writes the file
     * again.
     */
    public void clearUpdateEvents() {
        File filesDirectory = context.getFilesDir();
        File logFolder = new File(filesDirectory, LOG_DIR);
        if (!logFolder.exists()) {
            logFolder.mkdir();
        }
        File file = new File(logFolder, updateEventsFileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * A missing file and an unreadable file both come back from readBytes as an empty array and
     * give null here. A decode failure also gives null, after it is logged.
     */
    public EventList readUpdateEvents() {
        File filesDirectory = context.getFilesDir();
        File logFolder = new File(filesDirectory, LOG_DIR);
        File file = new File(logFolder, updateEventsFileName);
        byte[] data = readBytes(file);
        if (data.length == 0) {
            Logger.logDebug(file.getName() + " is empty");
            return null;
        }
        try {
            EventList events = EventList.fromByteBuffer(ByteBuffer.wrap(data));
            Logger.logDebug("Flat Deserialize：" + events.eventCount());
            return events;
        } catch (Exception e) {
            Logger.logError("FlatBuffers: couldn't deserialize :" + file.getName());
            e.printStackTrace();
        }
        return null;
    }

    public void saveUpdateEvents(FlatBufferBuilder flatBufferBuilder) {
        File filesDirectory = context.getFilesDir();
        File logFolder = new File(filesDirectory, LOG_DIR);
        if (!logFolder.exists()) {
            logFolder.mkdir();
        }
        File file = new File(logFolder, updateEventsFileName);
        writeBuffer(file, flatBufferBuilder);
    }

    public void saveEventFile(FlatBufferBuilder flatBufferBuilder, String eventName) {
        File filesDirectory = context.getFilesDir();
        File logFolder = new File(filesDirectory, LOG_DIR);
        if (!logFolder.exists()) {
            logFolder.mkdir();
        }
        // There is one file per event name and process; for example, event "login" in process
        // "main" gives "login_main_event.bin". A later save for the same name replaces the earlier
        // record.
        eventName = eventName + "_" + eventFileName;
        File file = new File(logFolder, eventName);
        writeBuffer(file, flatBufferBuilder);
    }

    public EventRecord readEventRecord(File file) {
        byte[] data = readBytes(file);
        if (data.length == 0) {
            Logger.logDebug(file.getName() + " is empty");
            return null;
        }
        try {
            EventRecord events = EventRecord.fromByteBuffer(ByteBuffer.wrap(data));
            Logger.logDebug("Flat Deserialize：" + events.eventName());
            return events;
        } catch (Exception e) {
            Logger.logError("FlatBuffers: couldn't deserialize :" + file.getName());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The builder must already be finished. Its data runs from dataBuffer().position() to the end
     * of the backing array, and offset() is that length, so exactly the encoded bytes are written.
     * FileOutputStream truncates the file, so it is replaced rather than appended to. Write errors
     * are logged and not rethrown.
     */
    public void writeBuffer(File file, FlatBufferBuilder flatBufferBuilder) {
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try {
            BufferedOutputStream outputStream = new BufferedOutputStream(new DataOutputStream(new FileOutputStream(file)));
            try {
                outputStream.write(
                        flatBufferBuilder.dataBuffer().array(),
                        flatBufferBuilder.dataBuffer().position(),
                        flatBufferBuilder.offset());
            } finally {
                // Closing in finally releases the file even when the write throws, and close also
                // flushes the buffered bytes.
                outputStream.close();
            }
        } catch (Exception ex) {
            Logger.logError("FlatBuffers test: couldn't write  file");
            ex.printStackTrace();
        }
    }

    /**
     * Returns an empty array both for a missing file and for any read error, so callers cannot
     * tell either case apart from an empty file.
     */
    public byte[] readBytes(File file) {
        if (!file.exists()) {
            return new byte[0];
        }

        try {
            RandomAccessFile f = new RandomAccessFile(file, "r");
            try {
                // The whole file is loaded into one array sized from its length.
                byte[] b = new byte[(int)f.length()];
                f.readFully(b);
                return b;
            } finally {
                f.close();
            }
        } catch (Exception ex) {
            Logger.logError("FlatBuffers: couldn't read file");
            ex.printStackTrace();
        }
        return new byte[0];
    }

    /**
     * Shared decoder for the last-session file and the day files; null means nothing usable was
     * stored.
     */
    public AppData readAppData(File file) {
        byte[] data = readBytes(file);
        if (data.length == 0) {
            Logger.logDebug(file.getName() + " is empty");
            return null;
        }
        try {
            AppData appData = AppData.fromByteBuffer(ByteBuffer.wrap(data));
            Logger.logDebug("Flat Deserialize：" + appData.sessionCount());
            return appData;
        } catch (Exception e) {
            Logger.logError("FlatBuffers: couldn't deserialize :" + file.getName());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The file holds a single AppData, and each save replaces the previous one.
     */
    public void saveLastSession(FlatBufferBuilder flatBufferBuilder) {
        File filesDirectory = context.getFilesDir();
        File logFolder = new File(filesDirectory, LOG_DIR);
        if (!logFolder.exists()) {
            logFolder.mkdirs();
        }
        File file = new File(logFolder, lastSessionFileName);
        writeBuffer(file, flatBufferBuilder);
    }

    public AppData readLastSession() {
        File filesDirectory = context.getFilesDir();
        File logFolder = new File(filesDirectory, LOG_DIR);
        if (!logFolder.exists()) {
            logFolder.mkdirs();
        }
        File file = new File(logFolder, lastSessionFileName);
        return readAppData(file);
    }

    /**
     * Every save whose timestamp falls on the same date goes to the same file and overwrites it.
     * Keeping earlier data from that day therefore requires merging it into the builder first, as
     * mergeAppData does.
     */
    public void saveDataFile(FlatBufferBuilder flatBufferBuilder, long timeStamp) {
        File filesDirectory = context.getFilesDir();
        File logFolder = new File(filesDirectory, LOG_DIR);
        if (!logFolder.exists()) {
            logFolder.mkdirs();
        }
        String fileName = TimeUtils.formatDate(timeStamp) + "_" + dataFileSuffix;
        File file = new File(logFolder, fileName);
        writeBuffer(file, flatBufferBuilder);
    }

    /**
     * @param timeStamp time whose date names the data file
     * @return data stored in the data file for the given timeStamp
     */
    public AppData readDataFile(long timeStamp) {
        File filesDirectory = context.getFilesDir();
        File logFolder = new File(filesDirectory, LOG_DIR);
        if (!logFolder.exists()) {
            logFolder.mkdirs();
        }
        String fileName = TimeUtils.formatDate(timeStamp) + "_" + dataFileSuffix;
        File file = new File(logFolder, fileName);
        return readAppData(file);
    }

    /**
     * Builds the name the same way as saveDataFile, but takes the date from
     * TimeUtils.getCurrentDate() instead of from a timestamp.
     */
    public AppData readCurrentDataFile() {
        File filesDirectory = context.getFilesDir();
        File logFolder = new File(filesDirectory, LOG_DIR);
        if (!logFolder.exists()) {
            logFolder.mkdirs();
        }
        String fileName = TimeUtils.getCurrentDate() + "_" + dataFileSuffix;
        File file = new File(logFolder, fileName);
        return readAppData(file);
    }

    public void deleteCurrentDataFile() {
        File filesDirectory = context.getFilesDir();
        File logFolder = new File(filesDirectory, LOG_DIR);
        if (!logFolder.exists()) {
            logFolder.mkdirs();
        }
        String fileName = TimeUtils.getCurrentDate() + "_" + dataFileSuffix;
        File file = new File(logFolder, fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * A null list gives null; otherwise each offset is unboxed in list order.
     */
    private int[] toIntArray(final List<Integer> l)
    {
        if (l == null) {
            return null;
        }
        int[] ret = new int[l.size()];
        for (int i = 0; i < l.size(); i++) {
            ret[i] = l.get(i);
        }
        return ret;
    }

    /**
     * FlatBuffers builds children before parents. For each session, the page name strings and page
     * tables are created first, then the pages vector, and only then the session table that points
     * to it. Session offsets are appended to sessionsOut in source order.
     */
    private void serializeSessions(FlatBufferBuilder flatBufferBuilder, AppData appData, List<Integer> sessionsOut) {
        for (int i = 0; i < appData.sessionCount(); i++) {
            SessionEncoder session = appData.session(i);
            List<Integer> pageList = new ArrayList<>();
            for (int j = 0; j < session.pageCount(); j++) {
                PageEncoder page = session.page(j);
                int pageOffset = PageEncoder.createPage(
                        flatBufferBuilder,
                        flatBufferBuilder.createString(page.name()),
                        page.startTime(),
                        page.endTime());
                pageList.add(pageOffset);
            }
            int pageArray = SessionEncoder.createPagesVector(flatBufferBuilder, toIntArray(pageList));
            int sessionOffset = SessionEncoder.createSession(
                    flatBufferBuilder,
                    session.startTime(),
                    session.endTime(),
                    pageArray);
            sessionsOut.add(sessionOffset);
        }
    }

    /**
     * The name and params strings are created before createEventRecord, because FlatBuffers
     * forbids creating strings while a table is open.
     */
    private void serializeEventRecords(FlatBufferBuilder flatBufferBuilder, AppData appData, List<Integer> eventsOut) {
        for (int i = 0; i < appData.eventCount(); i++) {
            EventRecord eventRecord = appData.event(i);
            int nameOffset = flatBufferBuilder.createString(eventRecord.eventName());
            int paramOffset = flatBufferBuilder.createString(eventRecord.eventParams());
            short eventType = eventRecord.eventType();
            int eventOffset = EventRecord.createEventRecord(
                    flatBufferBuilder,
                    eventRecord.startTime(),
                    eventRecord.eventValue(),
                    nameOffset,
                    paramOffset,
                    eventType);
            eventsOut.add(eventOffset);
        }
    }

    /**
     * Copies every exception with its stored version name.
     */
    private void serializeExceptions(FlatBufferBuilder flatBufferBuilder, AppData appData, List<Integer> exceptionsOut) {
        for (int i = 0; i < appData.exceptionCount(); i++) {
            ErrorEncoder error = appData.exception(i);
            // As with events, every string is built before createError opens the table.
            int versionName = flatBufferBuilder.createString(error.versionName());
            short versionCode = error.versionCode();
            int messageOffset = flatBufferBuilder.createString(error.message());
            int contentOffset = flatBufferBuilder.createString(error.content());
            int exceptionOffset = ErrorEncoder.createError(
                    flatBufferBuilder,
                    error.time(),
                    versionCode,
                    versionName,
                    messageOffset,
                    contentOffset);
            exceptionsOut.add(exceptionOffset);
        }
    }

    /**
     * The three vectors are created before startAppData because no other object may be created
     * while a table is open. finish then records the root offset, after which writeBuffer can save
     * the builder. All list offsets must come from this same builder.
     */
    public void finishBuffer(FlatBufferBuilder flatBufferBuilder, List<Integer> sessions, List<Integer> events, List<Integer> exceptions, long timeStamp) {
        int sessionVector = AppData.createSessionsVector(flatBufferBuilder, toIntArray(sessions));
        int eventVector = AppData.createEventsVector(flatBufferBuilder, toIntArray(events));
        int exceptionVector = AppData.createExceptionsVector(flatBufferBuilder, toIntArray(exceptions));
        AppData.startAppData(flatBufferBuilder);
        AppData.addSessions(flatBufferBuilder, sessionVector);
        AppData.addEvents(flatBufferBuilder, eventVector);
        AppData.addExceptions(flatBufferBuilder, exceptionVector);
        AppData.addDate(flatBufferBuilder, timeStamp);
        flatBufferBuilder.finish(AppData.endAppData(flatBufferBuilder));
    }

    /**
     * Re-encodes both inputs into a new builder, with old data ahead of new in every vector.
     * Example: old data with 2 sessions and new data with 1 gives 3 sessions, the old ones at
     * indexes 0 and 1. With oldData null, only newData is copied; with newData null, nothing is
     * built and null is returned. The merged date is taken from newData.
     */
    public FlatBufferBuilder mergeAppData(AppData oldData, AppData newData) {
        if (newData == null) {
            return null;
        }

        ArrayList<Integer> sessionArray = new ArrayList<>();
        ArrayList<Integer> eventArray = new ArrayList<>();
        ArrayList<Integer> exceptionArray = new ArrayList<>();

        // An initial size of 0 lets the builder grow its buffer as data is added.
        FlatBufferBuilder flatBufferBuilder = new FlatBufferBuilder(0);
        if (oldData != null) {
            serializeSessions(flatBufferBuilder, oldData, sessionArray);
            serializeEventRecords(flatBufferBuilder, oldData, eventArray);
            serializeExceptions(flatBufferBuilder, oldData, exceptionArray);
        }
        serializeSessions(flatBufferBuilder, newData, sessionArray);
        serializeEventRecords(flatBufferBuilder, newData, eventArray);
        serializeExceptions(flatBufferBuilder, newData, exceptionArray);

        finishBuffer(flatBufferBuilder, sessionArray, eventArray, exceptionArray, newData.date());
        return flatBufferBuilder;
    }
}
