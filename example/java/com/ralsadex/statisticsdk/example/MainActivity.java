/*
 * Configures and starts the SDK when the screen is created, turns on auto trace, and builds two
 * buttons whose clicks hand events to the StatisticsAgent singleton. Buy sends a purchase event
 * with params and a value, followed by a first_purchase single event. Share sends a share counter
 * event on each click. The buttons have package access so ExampleHost can click them.
 */
package com.ralsadex.statisticsdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralsadex.statisticsdk.agent.StatisticsAgent;
import com.ralsadex.statisticsdk.agent.StatisticsConfig;
import com.ralsadex.statisticsdk.autotrace.AutoTrace;
import com.ralsadex.statisticsdk.bean.EventItem;

import java.util.HashMap;
import java.util.Map;

/**
 * An app's screen that uses the SDK: "Buy" sends a custom event with params and a single event,
 * "Share" a counter event. Auto trace reports the screen and both clicks.
 */
public class MainActivity extends Activity {
  Button buy;
  Button share;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Key demo01 and channel example, with debug mode on and a session time-out of 1 (seconds, per
    // ConfigItem) that ExampleHost waits out. init runs here, before any click can reach the
    // agent.
    new StatisticsConfig()
        .setAppKey("demo01")
        .setChannel("example")
        .setDebugMode(true)
        .setSessionTimeOut(1)
        .init(this);
    AutoTrace.setTrackingEnabled(this, true);

    buy = new Button(this);
    buy.setText("Buy");
    buy.setOnClickListener(view -> {
      // Each click builds new EventItems stamped with the current time, so two clicks give two
      // separate events.
      EventItem purchase = new EventItem(System.currentTimeMillis(), "purchase");
      Map<String, String> params = new HashMap<>();
      params.put("item", "book");
      purchase.setEventParamMap(params);
      purchase.setEventValue(12);
      StatisticsAgent.getInstance().sendMessage(StatisticsAgent.MSG_ADD_EVENT, purchase);
      StatisticsAgent.getInstance().sendMessage(StatisticsAgent.MSG_SINGLE_EVENT,
          new EventItem(System.currentTimeMillis(), "first_purchase"));
      System.out.println("app: Buy sent event purchase {item=book} and single event first_purchase");
    });
    share = new Button(this);
    share.setText("Share");
    share.setOnClickListener(view -> {
      StatisticsAgent.getInstance().sendMessage(StatisticsAgent.MSG_UPDATE_EVENT,
          new EventItem(System.currentTimeMillis(), "share"));
      System.out.println("app: Share counted event share");
    });
    LinearLayout layout = new LinearLayout(this);
    layout.addView(buy);
    layout.addView(share);
    setContentView(layout);
  }
}
