/*
 * Drives MainActivity and the SDK under Robolectric as a single test that prints what happens. It
 * first fakes install-time state: the package's version and meta-data, granted permissions and an
 * active wifi network. It then runs the Activity through create, resume, clicks, a pause, and a
 * resume after the session time-out. Last, it sends a connectivity broadcast and runs each service
 * that broadcast started. After each step, settle runs the queued work of background
 * HandlerThreads, so output from the SDK's threads appears before the next step begins.
 */
package com.ralsadex.statisticsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import com.ralsadex.statisticsdk.installer.StatService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays Android's part for MainActivity under Robolectric: what the app's manifest gives (version
 * name 1.0; meta-data SERVER_DOMAIN from -Dexample.server, default http://127.0.0.1:8090), the
 * permissions granted at install, a wifi connection, the Activity's lifecycle, the user's clicks,
 * and a connectivity broadcast with the service that it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String server = System.getProperty("example.server", "http://127.0.0.1:8090");
    Bundle metaData = new Bundle();
    metaData.putString("SERVER_DOMAIN", server);
    // Edits the PackageInfo that the shadow package manager hands back to queries, so the SDK
    // reads this version name and this SERVER_DOMAIN meta-data.
    PackageInfo packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    packageInfo.versionName = "1.0";
    packageInfo.applicationInfo.metaData = metaData;
    shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.ACCESS_WIFI_STATE");
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Makes the active network a connected wifi one, so any check for a connection or for wifi
    // passes.
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    System.out.println("host: uploads go to " + server);

    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    settle();
    System.out.println("host: MainActivity created and resumed");
    controller.get().buy.performClick();
    controller.get().share.performClick();
    controller.get().share.performClick();
    settle();
    System.out.println("host: clicked Buy once and Share twice");
    controller.pause();
    settle();
    System.out.println("host: paused; waiting out the 1 s session time-out");
    // MainActivity sets a session time-out of 1 s, and 1500 ms makes the pause longer than that
    // before the next resume.
    Thread.sleep(1500);
    controller.resume();
    settle();
    System.out.println("host: resumed, a new session: the last one is reported");

    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // Runs the main looper so the broadcast reaches its receivers; any services they start are
    // only recorded by Robolectric.
    shadowOf(Looper.getMainLooper()).idle();
    // Drains the recorded service starts; each intent goes to a StatService built here and started
    // with flags 0 and start id 1.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      System.out.println("host: connectivity broadcast started StatService " + intent.getAction());
      Robolectric.buildService(StatService.class, intent).create().startCommand(0, 1);
      settle();
    }
    System.out.println("host: done");
  }

  /** Waits until the SDK's and the service's background threads have run what they were given. */
  private static void settle() {
    // Two passes: work that a thread idled late in the first pass posts to a looper idled earlier
    // gets run in the second.
    for (int pass = 0; pass < 2; pass++) {
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        if (thread instanceof HandlerThread && thread.isAlive() && ((HandlerThread) thread).getLooper() != null
            && !thread.getName().equals("intervalSendHandler")) {
          shadowOf(((HandlerThread) thread).getLooper()).idle();
        }
      }
    }
  }
}
