/*
 * Base class for the SDK's Robolectric tests. Before each test it drops the SDK singletons and
 * resets their static state. It starts an HttpServer on a free local port that records each JSON
 * body and answers with status, and points the app's SERVER_DOMAIN metadata at it. Tests call
 * init, send and idle to run the agent's and send manager's queued work on the test thread. They
 * read results through received, reports, lastSession and the file helpers.
 */
package com.ralsadex.statisticsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.flatbuffers.FlatBufferBuilder;
import com.ralsadex.statisticsdk.agent.IntervalSendScheduler;
import com.ralsadex.statisticsdk.agent.LogSendManager;
import com.ralsadex.statisticsdk.agent.StatisticsAgent;
import com.ralsadex.statisticsdk.agent.StatisticsConfig;
import com.ralsadex.statisticsdk.autotrace.ActivityTracker;
import com.ralsadex.statisticsdk.autotrace.AutoTrace;
import com.ralsadex.statisticsdk.bean.EventItem;
import com.ralsadex.statisticsdk.flat.AppData;
import com.ralsadex.statisticsdk.installer.StatReceiver;
import com.ralsadex.statisticsdk.installer.StatService;
import com.ralsadex.statisticsdk.util.FlatFileStore;
import com.ralsadex.statisticsdk.util.Logger;
import com.ralsadex.statisticsdk.util.TimeUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts each test with fresh SDK singletons, an upload server on 127.0.0.1 that the manifest's
 * SERVER_DOMAIN points at, the manifest's normal permissions and a wifi connection.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
  protected Application app;
  /**
   * received and status are used from the server's handler thread as well as the test thread. That
   * is why one is a copy-on-write list and the other is volatile.
   */
  protected HttpServer server;
  /** Bodies the server received, in order. */
  protected final List<JSONObject> received = new CopyOnWriteArrayList<>();
  /** The status the server answers with. */
  protected volatile int status = 200;
  private Thread.UncaughtExceptionHandler handlerBefore;

  @Before
  public void startSdkHost() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Restored in stopSdkHost, since setCatchException and RulesTest replace the default handler.
    handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
    // Quitting the old handler threads and nulling the instances makes getInstance build a new
    // agent and send manager with fresh loopers.
    quit(StatisticsAgent.class, "handlerThread");
    quit(LogSendManager.class, "thread");
    // Static state kept between tests is reset here, so one test's buffer, interval, receive time
    // or traced views do not leak into the next.
    field(FlatFileStore.class, "instance").set(null, null);
    field(StatisticsAgent.class, "dataFull").set(null, false);
    field(StatisticsAgent.class, "builder").set(null, new FlatBufferBuilder(0));
    StatisticsAgent.autoTrace = true;
    LogSendManager.intervalMillis = 0;
    IntervalSendScheduler.getInstance().stop();
    StatReceiver.lastReceiveTime = 0;
    ActivityTracker.currentActivityName = null;
    AutoTrace.excludedViewHashes.clear();
    Logger.enabled = false;

    // Port 0 asks for any free port; its number is read back when building SERVER_DOMAIN.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = readAll(exchange.getRequestBody());
      try {
        received.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
      } catch (Exception e) {
        // An unparsable body throws inside the handler, so no status is sent for it and received
        // misses it.
        throw new RuntimeException(e);
      }
      // Length -1 tells HttpServer that the response has no body.
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
    PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    // The version name the tests expect in the vn fields; versionCode stays 0.
    info.versionName = "1.2.3";
    info.applicationInfo.metaData = new Bundle();
    // Uploads go to this URL unless a test picks a Server with setDomain.
    info.applicationInfo.metaData.putString("SERVER_DOMAIN", "http://127.0.0.1:" + server.getAddress().getPort());
    shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.ACCESS_WIFI_STATE");
    // Wifi is connected by default, so the network and wifi-only gates pass unless a test changes
    // it.
    network(ConnectivityManager.TYPE_WIFI);
  }

  @After
  public void stopSdkHost() {
    server.stop(0);
    Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
  }

  private static Field field(Class<?> c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /** Stops the thread of a singleton and drops the singleton, so that it is built anew. */
  private static void quit(Class<?> c, String thread) throws Exception {
    Object instance = field(c, "instance").get(null);
    // A singleton that was never built has nothing to quit.
    if (instance != null) {
      ((HandlerThread) field(c, thread).get(instance)).quit();
      field(c, "instance").set(null, null);
    }
  }

  private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    // The loop stops at end of stream, where read returns -1.
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  /** Connects the given network type, or disconnects with -1. */
  protected void network(int type) {
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
    // Passing null for -1 makes NetUtils see no active network.
    shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
  }

  protected void init(StatisticsConfig config) {
    config.init(app);
    // config.init queues work on the SDK threads; idle runs it before the test goes on.
    idle();
  }

  /** Runs what the agent and the send manager have queued, in that order. */
  protected void idle() {
    try {
      // The agent runs first because its handling can queue work for the send manager, which is
      // run second.
      shadowOf(((HandlerThread) field(StatisticsAgent.class, "handlerThread").get(StatisticsAgent.getInstance())).getLooper()).idle();
      shadowOf(((HandlerThread) field(LogSendManager.class, "thread").get(LogSendManager.getInstance())).getLooper()).idle();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected Looper schedulerLooper() throws Exception {
    return ((HandlerThread) field(IntervalSendScheduler.class, "thread").get(IntervalSendScheduler.getInstance())).getLooper();
  }

  protected void send(int what, Object obj) {
    StatisticsAgent.getInstance().sendMessage(what, obj);
    idle();
  }

  protected static EventItem event(String name) {
    return new EventItem(System.currentTimeMillis(), name);
  }

  /** Waits out a session time-out of 1 s, then resumes. */
  protected void resumeAfterTimeOut(String page) throws InterruptedException {
    // 1100 ms is just over the 1 s time-out from config(), so the resume counts as a new session.
    Thread.sleep(1100);
    send(StatisticsAgent.MSG_RESUME, page);
  }

  protected static List<String> pages(AppData data, int session) {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < data.session(session).pageCount(); i++) {
      names.add(data.session(session).page(i).name());
    }
    return names;
  }

  protected AppData lastSession() {
    return FlatFileStore.getInstance().readLastSession();
  }

  protected File logFile(String name) {
    return new File(new File(app.getFilesDir(), "log"), name);
  }

  protected File todayFile() {
    return logFile(TimeUtils.getCurrentDate() + "_" + FlatFileStore.dataFileSuffix);
  }

  /** The bodies received that carry sessions, that is the session reports but the empty log. */
  protected List<JSONObject> reports() {
    List<JSONObject> reports = new ArrayList<>();
    for (JSONObject body : received) {
      JSONArray sessions = body.optJSONArray("se");
      // Bodies with a missing or empty se array, such as the empty log, are left out.
      if (sessions != null && sessions.length() > 0) {
        reports.add(body);
      }
    }
    return reports;
  }

  /** Finds the event named name in a body's "ev". */
  protected static JSONObject ev(JSONObject body, String name) throws Exception {
    JSONArray events = body.getJSONArray("ev");
    for (int i = 0; i < events.length(); i++) {
      if (name.equals(events.getJSONObject(i).getString("c"))) {
        return events.getJSONObject(i);
      }
    }
    // Returns null when no event matches; callers then fail on their next get.
    return null;
  }

  /** Runs the services that were started, as Android would, and waits for their work. */
  protected void runStartedServices() throws Exception {
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      // Each started intent builds a StatService and runs onStartCommand. It then idles the
      // IntentService's own looper, where the service's work runs.
      StatService service = Robolectric.buildService(StatService.class, intent).create().startCommand(0, 1).get();
      shadowOf((Looper) field(IntentService.class, "mServiceLooper").get(service)).idle();
    }
  }
}
