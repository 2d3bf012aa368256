/*
 * Robolectric tests for the conditions behind the features in JobsTest. They cover how pages join
 * sessions, which settings block a send, and how the empty log and history files are retried. They
 * also cover the receiver's 70-second wait, auto-trace exemptions and the order of device-id
 * sources.
 */
package com.ralsadex.statisticsdk;

import static com.ralsadex.statisticsdk.agent.StatisticsAgent.MSG_ADD_EVENT;
import static com.ralsadex.statisticsdk.agent.StatisticsAgent.MSG_PAGE_END;
import static com.ralsadex.statisticsdk.agent.StatisticsAgent.MSG_PAGE_START;
import static com.ralsadex.statisticsdk.agent.StatisticsAgent.MSG_PAUSE;
import static com.ralsadex.statisticsdk.agent.StatisticsAgent.MSG_RESUME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ralsadex.statisticsdk.agent.LogSendManager;
import com.ralsadex.statisticsdk.agent.StatisticsAgent;
import com.ralsadex.statisticsdk.agent.StatisticsConfig;
import com.ralsadex.statisticsdk.autotrace.AutoTrace;
import com.ralsadex.statisticsdk.autotrace.TraceExempt;
import com.ralsadex.statisticsdk.flat.AppData;
import com.ralsadex.statisticsdk.installer.StatReceiver;
import com.ralsadex.statisticsdk.util.CacheRemover;
import com.ralsadex.statisticsdk.util.DeviceIdUtils;
import com.ralsadex.statisticsdk.util.FlatFileStore;
import com.ralsadex.statisticsdk.util.TimeUtils;
import com.ralsadex.statisticsdk.util.Unit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends SdkTestBase {

  /**
   * The same screen as ButtonActivity, but the TraceExempt marker keeps auto-trace from recording
   * it.
   */
  public static class ExemptActivity extends JobsTest.ButtonActivity implements TraceExempt {
  }

  private static StatisticsConfig config() {
    return new StatisticsConfig().setAppKey("abcdef").setSessionTimeOut(1);
  }

  /** Runs a send as a new session does and counts the requests it made. */
  private int sendNow() {
    int before = received.size();
    // scheduleSend runs on the send manager's thread, so idle() is needed before counting.
    LogSendManager.getInstance().scheduleSend();
    idle();
    return received.size() - before;
  }

  private void broadcast() {
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void sessionRules() throws Exception {
    init(config());
    send(MSG_RESUME, "A");
    // A second resume while A is open adds nothing: B never appears in the pages.
    send(MSG_RESUME, "B");
    send(MSG_PAGE_START, "P1");
    send(MSG_PAGE_START, "P2");
    send(MSG_PAGE_END, "P1");
    // P2 is never ended by name, yet it still shows up in the pages below.
    send(MSG_PAGE_END, StatisticsAgent.EXIST_FLAG);
    send(MSG_PAUSE, "A");
    // Resuming C before the one-second time-out continues the same session, so one session holds
    // all four pages.
    send(MSG_RESUME, "C");
    send(MSG_PAUSE, "C");
    assertEquals(1, lastSession().sessionCount());
    assertEquals(Arrays.asList("P2", "P1", "A", "C"), pages(lastSession(), 0));

    status = 500;
    // Failed uploads keep today's file. After D's session is merged, it holds two sessions: the
    // first with four pages, the second with D.
    resumeAfterTimeOut("D");
    send(MSG_PAUSE, "D");
    resumeAfterTimeOut("E");
    AppData day = FlatFileStore.getInstance().readAppData(todayFile());
    assertEquals(2, day.sessionCount());
    assertEquals(4, day.session(0).pageCount());
    assertEquals(Collections.singletonList("D"), pages(day, 1));

    // Each event name is 10,000 x characters plus an index, so 31 of them make a large session.
    String big = new String(new char[10_000]).replace('\0', 'x');
    for (int i = 0; i < 31; i++) {
      StatisticsAgent.getInstance().sendMessage(MSG_ADD_EVENT, event(big + i));
    }
    send(MSG_PAUSE, "E");
    // After these events, resuming and pausing F adds no page, while all 31 events are kept.
    send(MSG_RESUME, "F");
    send(MSG_PAUSE, "F");
    assertEquals(Collections.singletonList("E"), pages(lastSession(), 0));
    assertEquals(31, lastSession().eventCount());
  }

  @Test
  public void anUncaughtExceptionIsSavedWithTheSessionAndHandedOn() throws Exception {
    List<Throwable> handed = new ArrayList<>();
    // Records what the handler set before init receives, to check that the SDK passes the crash
    // on.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.add(e));
    init(config().setCatchException(true));
    send(MSG_RESUME, "Main");
    Thread thread = new Thread(() -> {
      throw new IllegalStateException("crash");
    });
    thread.start();
    // join waits until the handler has run, so both checks see the crash.
    thread.join();
    assertEquals("crash", handed.get(0).getMessage());
    assertEquals("crash", lastSession().exception(0).message());
  }

  @Test
  public void sendingGates() {
    status = 500; // the empty log is never accepted, so every send that passes the gates posts it
    // Of the app key lengths tried, 6 and 10 allow a send; 5 and 7 do not.
    assertEquals(0, sendAfter(config().setAppKey("abcde")));
    assertEquals(1, sendAfter(config().setAppKey("abcdef")));
    assertEquals(1, sendAfter(config().setAppKey("abcdefghij")));
    assertEquals(0, sendAfter(config().setAppKey("abcdefg")));
    assertEquals(0, sendAfter(config().enableReport(false)));
    assertEquals(1, sendAfter(config().enableReport(true)));
    // Without a network nothing is posted, and on mobile setWifiOnly(true) blocks the send.
    network(-1);
    assertEquals(0, sendNow());
    network(ConnectivityManager.TYPE_MOBILE);
    assertEquals(0, sendAfter(config().setWifiOnly(true)));
    assertEquals(1, sendAfter(config().setWifiOnly(false)));

    // experienceImprove(false) blocks the send until def.diagnostic.on is 1. With it back at 0,
    // experienceImprove(true) still sends nothing, and only noDiagnosticReport(true) lets the send
    // through.
    assertEquals(0, sendAfter(config().experienceImprove(false)));
    Settings.Global.putInt(app.getContentResolver(), "def.diagnostic.on", 1);
    assertEquals(1, sendNow());
    Settings.Global.putInt(app.getContentResolver(), "def.diagnostic.on", 0);
    assertEquals(0, sendAfter(config().experienceImprove(true)));
    assertEquals(1, sendAfter(config().noDiagnosticReport(true)));

    // A check callback returning false blocks the send, also after noDiagnosticReport(false); one
    // returning true lets it through again.
    LogSendManager.getInstance().setCheckCallback(context -> false);
    assertEquals(0, sendNow());
    assertEquals(0, sendAfter(config().noDiagnosticReport(false)));
    LogSendManager.getInstance().setCheckCallback(context -> true);
    assertEquals(1, sendNow());
  }

  private int sendAfter(StatisticsConfig config) {
    init(config);
    return sendNow();
  }

  @Test
  public void theEmptyLogIsSentUntilAcceptedDatedWithItsFirstFailure() throws Exception {
    init(config());
    status = 500;
    // Taken before the first try. The 20 ms sleep puts secondTry strictly after it, so the date
    // check below can tell the two tries apart.
    long firstTry = System.currentTimeMillis();
    sendNow();
    Thread.sleep(20);
    long secondTry = System.currentTimeMillis();
    sendNow();
    status = 200;
    sendNow();
    // Once the third try is accepted, a fourth send posts nothing.
    assertEquals(0, sendNow());
    assertEquals(3, received.size());
    String firstFailure = received.get(1).getString("date");
    // The second and third bodies keep the date of the first failure, not their own send time.
    assertEquals(firstFailure, received.get(2).getString("date"));
    assertTrue(Long.parseLong(firstFailure) >= firstTry && Long.parseLong(firstFailure) < secondTry);
  }

  @Test
  public void intervalBelow90SecondsThrowsAndUnitsConvert() {
    try {
      // 89 s is below 90 s, so setIntervalTime throws.
      new StatisticsConfig().setIntervalTime(89, Unit.SECOND);
      fail();
    } catch (RuntimeException expected) {
    }
    assertEquals(90_000, Unit.convert2Ms(90, Unit.SECOND));
    assertEquals(120_000, Unit.convert2Ms(2, Unit.MINUTE));
    assertEquals(3_600_000, Unit.convert2Ms(1, Unit.HOUR));
    assertEquals(86_400_000, Unit.convert2Ms(1, Unit.DAY));
  }

  @Test
  public void aFailedHistoryFileIsKeptAndTodayIsNeverHistory() {
    init(config());
    send(MSG_RESUME, "Main");
    send(MSG_PAUSE, "Main");
    FlatFileStore store = FlatFileStore.getInstance();
    long yesterday = System.currentTimeMillis() - 86_400_000L;
    store.saveDataFile(store.mergeAppData(null, lastSession()), yesterday);
    // Today's file is written too, to show that listHistoryFiles leaves it out.
    store.saveDataFile(store.mergeAppData(null, lastSession()), System.currentTimeMillis());
    File older = logFile(TimeUtils.formatDate(yesterday) + "_" + FlatFileStore.dataFileSuffix);
    assertEquals(Collections.singletonList(older), CacheRemover.listHistoryFiles(app));

    status = 500;
    // With the upload failing, both files stay for the next try.
    sendNow();
    assertTrue(older.exists());
    assertTrue(todayFile().exists());
  }

  @Test
  public void theReceiverWaits70SecondsNeedsANetworkAndSendsInstallsOnce() throws Exception {
    init(config());
    network(-1);
    // With no network the broadcast starts nothing. The wifi broadcast right after it falls inside
    // the 70-second wait, so no service is started.
    broadcast();
    network(ConnectivityManager.TYPE_WIFI);
    broadcast();
    assertNull(shadowOf(app).getNextStartedService());

    // Moving the last receive time back 70 s lets the next broadcast start the service, which
    // posts one body.
    StatReceiver.lastReceiveTime -= 70_000;
    broadcast();
    runStartedServices();
    assertEquals(1, received.size());
    // Once installs were reported, a later broadcast starts no service.
    StatReceiver.lastReceiveTime -= 70_000;
    broadcast();
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void autoTraceSkipsUnlabelledButtonsAndExemptActivities() {
    init(config());
    AutoTrace.setTrackingEnabled(app, true);
    ActivityController<JobsTest.ButtonActivity> controller = Robolectric.buildActivity(JobsTest.ButtonActivity.class).setup();
    idle();
    // A click on the unlabelled button records no event.
    controller.get().blank.performClick();
    controller.pause();
    ActivityController<ExemptActivity> exempt = Robolectric.buildActivity(ExemptActivity.class).setup();
    // The exempt activity adds neither a page nor a click event.
    exempt.get().ok.performClick();
    exempt.pause();
    idle();
    assertEquals(Collections.singletonList("ButtonActivity"), pages(lastSession(), 0));
    assertEquals(0, lastSession().eventCount());
  }

  @Test
  public void theDeviceIdPrefersImeiThenAndroidIdAndKeepsWhatItFound() {
    String fallback = DeviceIdUtils.getDeviceId(app);
    // With no IMEI or Android ID, the fallback id is returned, and it stays the same on a second
    // call.
    assertEquals(fallback, DeviceIdUtils.getDeviceId(app));
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
    assertEquals("android-id", DeviceIdUtils.getDeviceId(app));

    TelephonyManager telephony = (TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
    shadowOf(telephony).setDeviceId("imei-1");
    // The IMEI is ignored until READ_PHONE_STATE is granted; then it replaces the Android ID.
    assertEquals("android-id", DeviceIdUtils.getDeviceId(app));
    shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
    assertEquals("imei-1", DeviceIdUtils.getDeviceId(app));
    shadowOf(telephony).setDeviceId("imei-2");
    // A later IMEI change does not replace the id already kept.
    assertEquals("imei-1", DeviceIdUtils.getDeviceId(app));
  }
}
