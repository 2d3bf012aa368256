/*
 * Robolectric tests that drive each SDK feature through StatisticsAgent messages, activity
 * lifecycles, broadcasts and started services. Each then checks what reached the local upload
 * server from SdkTestBase and what remains in the log files. A session is ended by sleeping past a
 * one-second time-out and resuming, which triggers the report of the previous session. Status 500
 * makes uploads fail, so the merged files stay on disk to be inspected.
 */
package com.ralsadex.statisticsdk;

import static com.ralsadex.statisticsdk.agent.StatisticsAgent.MSG_ADD_EVENT;
import static com.ralsadex.statisticsdk.agent.StatisticsAgent.MSG_FLUSH;
import static com.ralsadex.statisticsdk.agent.StatisticsAgent.MSG_PAGE_END;
import static com.ralsadex.statisticsdk.agent.StatisticsAgent.MSG_PAGE_START;
import static com.ralsadex.statisticsdk.agent.StatisticsAgent.MSG_PAUSE;
import static com.ralsadex.statisticsdk.agent.StatisticsAgent.MSG_RESUME;
import static com.ralsadex.statisticsdk.agent.StatisticsAgent.MSG_SINGLE_EVENT;
import static com.ralsadex.statisticsdk.agent.StatisticsAgent.MSG_UPDATE_EVENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.flatbuffers.FlatBufferBuilder;
import com.ralsadex.statisticsdk.agent.AgentPrefs;
import com.ralsadex.statisticsdk.agent.LogSendManager;
import com.ralsadex.statisticsdk.agent.StatisticsAgent;
import com.ralsadex.statisticsdk.agent.StatisticsConfig;
import com.ralsadex.statisticsdk.autotrace.AutoTrace;
import com.ralsadex.statisticsdk.bean.EventItem;
import com.ralsadex.statisticsdk.flat.AppData;
import com.ralsadex.statisticsdk.flat.EventRecord;
import com.ralsadex.statisticsdk.net.Server;
import com.ralsadex.statisticsdk.util.CacheRemover;
import com.ralsadex.statisticsdk.util.DeviceIdUtils;
import com.ralsadex.statisticsdk.util.FlatFileStore;
import com.ralsadex.statisticsdk.util.Logger;
import com.ralsadex.statisticsdk.util.MetaDataUtils;
import com.ralsadex.statisticsdk.util.TimeUtils;
import com.ralsadex.statisticsdk.util.Unit;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccessibilityManager;

/** One test for each job of the SDK, driven as an app and Android drive it. */
public class JobsTest extends SdkTestBase {

  /** An app's screen with a labelled and an unlabelled button. */
  public static class ButtonActivity extends Activity {
    /**
     * Has the text OK, so a click on it is reported with that label.
     */
    Button ok;
    /**
     * Has no text; RulesTest clicks it to check that unlabelled buttons are skipped.
     */
    Button blank;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      LinearLayout layout = new LinearLayout(this);
      ok = new Button(this);
      ok.setText("OK");
      blank = new Button(this);
      layout.addView(ok);
      layout.addView(blank);
      setContentView(layout);
    }
  }

  private static StatisticsConfig config() {
    // A one-second session time-out lets resumeAfterTimeOut start a new session after a short
    // sleep.
    return new StatisticsConfig().setAppKey("abcdef").setSessionTimeOut(1);
  }

  @Test
  public void setUpAppliesEverySetting() {
    // Kept to prove that setCatchException(true) installs a different default handler.
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    init(new StatisticsConfig().setAppKey("abcdef").setChannel("store").setDomain(Server.EU)
        .setSessionTimeOut(45).setCatchException(true).noDiagnosticReport(true).enableReport(false)
        .setWifiOnly(true).experienceImprove(false).setDebugMode(true).setAutoTraceActivity(false)
        .setIntervalTime(2, Unit.MINUTE));
    assertEquals("abcdef", AgentPrefs.getAppKey(app));
    assertEquals("store", AgentPrefs.getChannel(app));
    assertEquals("dg.eu.upload.example", MetaDataUtils.getServerDomain(app));
    // The 45 seconds are stored in milliseconds.
    assertEquals(45_000, AgentPrefs.getSessionInterval(app));
    assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler());
    assertFalse(AgentPrefs.isDiagnosticCheckEnabled(app));
    assertFalse(AgentPrefs.isReportEnabled(app));
    assertTrue(AgentPrefs.isWifiOnly(app));
    assertFalse(AgentPrefs.isDefaultDiagnosticAllowed(app));
    assertTrue(Logger.enabled);
    assertFalse(StatisticsAgent.autoTrace);
    // 2 minutes converts to 2 * 60 * 1000 = 120000 ms.
    assertEquals(120_000, LogSendManager.intervalMillis);
  }

  @Test
  public void sessionsAndPagesAreKeptAndMergedIntoTheDayFile() throws Exception {
    init(config());
    send(MSG_RESUME, "Main");
    send(MSG_PAGE_START, "Detail");
    send(MSG_PAGE_END, "Detail");
    send(MSG_PAUSE, "Main");
    AppData last = lastSession();
    assertEquals(1, last.sessionCount());
    // Detail ends before Main is paused, and the list shows it first.
    assertEquals(Arrays.asList("Detail", "Main"), pages(last, 0));
    assertTrue(last.session(0).endTime() >= last.session(0).startTime());
    // Pausing alone only keeps the last session; the day file is written when the next session
    // starts.
    assertFalse(todayFile().exists());

    // A failed upload leaves the merged day file on disk, so it can be read below.
    status = 500;
    resumeAfterTimeOut("Main");
    AppData day = FlatFileStore.getInstance().readAppData(todayFile());
    assertEquals(Arrays.asList("Detail", "Main"), pages(day, 0));
  }

  @Test
  public void customEventsReachTheSessionAndTheReport() throws Exception {
    init(config());
    send(MSG_RESUME, "Main");
    EventItem item = event("buy");
    item.setEventValue(5);
    item.setEventType((short) 2);
    item.setEventParamMap(Collections.singletonMap("sku", "42"));
    send(MSG_ADD_EVENT, item);
    send(MSG_PAUSE, "Main");
    // Pausing keeps the event in the last session before any upload.
    assertEquals("buy", lastSession().event(0).eventName());

    resumeAfterTimeOut("Main");
    // The value 5, the type 2 and the one parameter come back under d, m and i.
    JSONObject ev = ev(reports().get(0), "buy");
    assertEquals(5, ev.getInt("d"));
    assertEquals(2, ev.getInt("m"));
    assertEquals("sku", ev.getJSONArray("i").getJSONObject(0).getString("k"));
    assertEquals("42", ev.getJSONArray("i").getJSONObject(0).getString("v"));

    // A day file with events and no sessions is read, not overwritten by the next merge.
    FlatBufferBuilder eventsOnly = new FlatBufferBuilder(0);
    int gift = EventRecord.createEventRecord(eventsOnly, 1L, 1, eventsOnly.createString("gift"),
        eventsOnly.createString(""), (short) 0);
    FlatFileStore store = FlatFileStore.getInstance();
    store.finishBuffer(eventsOnly, Collections.<Integer>emptyList(), Collections.singletonList(gift),
        Collections.<Integer>emptyList(), 1L);
    // Written under the last session's date, so the next merge reads this file.
    store.saveDataFile(eventsOnly, lastSession().date());
    send(MSG_PAUSE, "Main");
    resumeAfterTimeOut("Main");
    // The second report still holds gift, so the file's events survived the merge.
    assertEquals(1, ev(reports().get(1), "gift").getInt("d"));
  }

  @Test
  public void counterEventsCountByNameAndClearAfterTheReport() throws Exception {
    init(config());
    send(MSG_RESUME, "Main");
    send(MSG_UPDATE_EVENT, event("share"));
    send(MSG_UPDATE_EVENT, event("like"));
    send(MSG_UPDATE_EVENT, event("share"));
    // Two share updates and one like give two records: a repeated name is counted, not added
    // again.
    assertEquals(2, FlatFileStore.getInstance().readUpdateEvents().eventCount());
    send(MSG_PAUSE, "Main");

    resumeAfterTimeOut("Main");
    JSONObject report = reports().get(0);
    assertEquals(2, ev(report, "share").getInt("n"));
    assertEquals(1, ev(report, "like").getInt("n"));
    // The counters are gone once the report is accepted.
    assertNull(FlatFileStore.getInstance().readUpdateEvents());
  }

  @Test
  public void singleEventsAreSentAtOnceAndCachedUntilSent() throws Exception {
    init(config());
    File cached = logFile("login_" + LogSendManager.EVENT_FILE_SUFFIX);
    // The first send fails, so the event is cached under its name plus EVENT_FILE_SUFFIX.
    status = 500;
    send(MSG_SINGLE_EVENT, event("login"));
    assertTrue(cached.exists());

    status = 200;
    send(MSG_SINGLE_EVENT, event("login"));
    // A successful send deletes the cached file; both attempts reached the server, giving 2
    // bodies.
    assertFalse(cached.exists());
    assertEquals(2, received.size());
    assertEquals("login", ev(received.get(1), "login").getString("c"));
  }

  @Test
  public void recordedErrorsReachTheReport() throws Exception {
    init(config());
    send(MSG_RESUME, "Main");
    StatisticsAgent.getInstance().recordError(new IllegalStateException("boom"));
    send(MSG_PAUSE, "Main");

    resumeAfterTimeOut("Main");
    JSONObject ex = reports().get(0).getJSONArray("ex").getJSONObject(0);
    assertEquals("boom", ex.getString("m"));
    assertTrue(ex.getString("c").contains("IllegalStateException"));
    // No versionCode is set on the test package, so it is 0; versionName comes from SdkTestBase.
    assertEquals(0, ex.getInt("vc"));
    assertEquals("1.2.3", ex.getString("vn"));
    assertTrue(ex.getLong("t") > 0);
  }

  @Test
  public void aNewSessionSendsTheEmptyLogThenTodayThenOlderDays() throws Exception {
    init(config());
    send(MSG_RESUME, "Main");
    send(MSG_PAUSE, "Main");
    FlatFileStore store = FlatFileStore.getInstance();
    // 3 * 86400000 ms puts the extra file three days back, which makes it a history file.
    long threeDaysAgo = System.currentTimeMillis() - 3 * 86_400_000L;
    store.saveDataFile(store.mergeAppData(null, lastSession()), threeDaysAgo);
    File older = logFile(TimeUtils.formatDate(threeDaysAgo) + "_" + FlatFileStore.dataFileSuffix);

    resumeAfterTimeOut("Main");
    // One empty log with an empty se array, then today's report, then the older day's.
    assertEquals(3, received.size());
    assertEquals(0, received.get(0).getJSONArray("se").length());
    assertEquals(2, reports().size());
    // Both files are deleted once their uploads are accepted.
    assertFalse(todayFile().exists());
    assertFalse(older.exists());
  }

  @Test
  public void intervalReportsWaitForTheInterval() throws Exception {
    init(config().setIntervalTime(2, Unit.MINUTE));
    send(MSG_RESUME, "Main");
    send(MSG_PAUSE, "Main");
    resumeAfterTimeOut("Main");
    assertEquals(1, reports().size());
    // The first report stores its send time.
    long sentAt = AgentPrefs.getLastSendTime(app);
    assertTrue(sentAt > 0);

    send(MSG_PAUSE, "Main");
    resumeAfterTimeOut("Main");
    Looper scheduler = schedulerLooper();
    // Advancing the scheduler's looper by two minutes sends nothing while the stored send time is
    // recent.
    shadowOf(scheduler).idleFor(Duration.ofMinutes(2));
    idle();
    assertEquals(1, reports().size());

    // Moving the stored send time back 120 s lets the next scheduled run send the second report
    // and store a later time.
    AgentPrefs.setLastSendTime(app, System.currentTimeMillis() - 120_000);
    shadowOf(scheduler).idleFor(Duration.ofMinutes(2));
    idle();
    assertEquals(2, reports().size());
    assertTrue(AgentPrefs.getLastSendTime(app) > sentAt);
  }

  @Test
  public void flushUploadsCachedSingleEvents() {
    init(config());
    status = 500;
    send(MSG_SINGLE_EVENT, event("a"));
    status = 200;
    // MSG_FLUSH uploads the cached file of a.
    send(MSG_FLUSH, null);
    assertTrue(CacheRemover.getSingleEventFiles(app).isEmpty());

    status = 500;
    send(MSG_SINGLE_EVENT, event("b"));
    status = 200;
    // A second init also uploads the cached file of b.
    init(config());
    assertTrue(CacheRemover.getSingleEventFiles(app).isEmpty());
    // Four bodies: a failed, a accepted, b failed, b accepted.
    assertEquals(4, received.size());
  }

  @Test
  public void autoTraceReportsActivitiesAndButtonClicks() {
    init(config());
    AutoTrace.setTrackingEnabled(app, true);
    ActivityController<ButtonActivity> controller = Robolectric.buildActivity(ButtonActivity.class).setup();
    idle();
    ShadowAccessibilityManager accessibility = shadowOf(app.getSystemService(AccessibilityManager.class));
    // Enabled so that the click sends an accessibility event the test can read.
    accessibility.setEnabled(true);
    controller.get().ok.performClick();
    assertEquals(AccessibilityEvent.TYPE_VIEW_CLICKED,
        accessibility.getSentAccessibilityEvents().get(0).getEventType());
    controller.pause();
    idle();
    AppData last = lastSession();
    assertEquals(Collections.singletonList("ButtonActivity"), pages(last, 0));
    // The click event is named from the activity's simple name and the button's text.
    assertEquals("ButtonActivity_OK", last.event(0).eventName());

    // With tracking off, another resume and pause add no page to the session.
    AutoTrace.setTrackingEnabled(app, false);
    controller.resume();
    controller.pause();
    idle();
    assertEquals(1, lastSession().session(0).pageCount());
  }

  @Test
  public void connectivityBroadcastUploadsInstallsAndSingleEvents() throws Exception {
    init(config());
    // The failed send leaves login cached for the broadcast to pick up.
    status = 500;
    send(MSG_SINGLE_EVENT, event("login"));
    status = 200;

    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // Runs the receiver's handling on the main looper.
    shadowOf(Looper.getMainLooper()).idle();
    // The broadcast starts StatService, which is run here so that its uploads happen.
    runStartedServices();
    assertTrue(AgentPrefs.isInstallsReported(app));
    // After the failed login send, the second body is the install report, with app info and no
    // events; the third is the cached login.
    assertEquals("abcdef", received.get(1).getJSONObject("us").getString("ak"));
    assertFalse(received.get(1).has("ev"));
    assertEquals("login", ev(received.get(2), "login").getString("c"));
    assertTrue(CacheRemover.getSingleEventFiles(app).isEmpty());
  }

  @Test
  public void everyUploadCarriesAppAndDeviceInfo() throws Exception {
    init(config().setChannel("store"));
    send(MSG_SINGLE_EVENT, event("open"));
    // The us object holds the app and device fields sent with each upload.
    JSONObject us = received.get(0).getJSONObject("us");
    assertEquals("abcdef", us.getString("ak"));
    assertEquals("store", us.getString("ch"));
    assertEquals(DeviceIdUtils.getDeviceId(app), us.getString("di"));
    assertEquals("1.2.3", us.getString("vn"));
    assertEquals(Build.MODEL, us.getString("md"));
  }

  @Test
  public void uploadsGoToTheChosenDomainElseTheManifests() throws Exception {
    init(config());
    send(MSG_SINGLE_EVENT, event("a"));
    // Without setDomain, the upload reaches the manifest's SERVER_DOMAIN, which is the local
    // server.
    assertEquals(1, received.size());

    init(new StatisticsConfig().setDomain(Server.US));
    assertEquals("dg.us.upload.example", MetaDataUtils.getServerDomain(app));
    send(MSG_SINGLE_EVENT, event("b"));
    // With Server.US chosen, the upload does not reach the local server and the event stays
    // cached.
    assertEquals(1, received.size());
    assertEquals(1, CacheRemover.getSingleEventFiles(app).size());

    Class<?> verifier = Class.forName("com.ralsadex.statisticsdk.net.AllowedHostnameVerifier");
    java.lang.reflect.Constructor<?> make = verifier.getDeclaredConstructor(com.ralsadex.statisticsdk.net.HttpSender.class);
    make.setAccessible(true);
    javax.net.ssl.HostnameVerifier hosts = (javax.net.ssl.HostnameVerifier) make.newInstance(new com.ralsadex.statisticsdk.net.HttpSender());
    assertFalse(hosts.verify("127.0.0.1", null));
  }
}
