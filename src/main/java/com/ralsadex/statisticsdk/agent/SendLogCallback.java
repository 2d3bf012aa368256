package com.ralsadex.statisticsdk.agent;

import android.content.Context;

/**
 * <b> determine whether the data can be sent,for example: you want to send data only one time every 7 days</b>
 */
public interface SendLogCallback {


    /**
     * this method will be executed every time before sending data <br>
     * <p/>
     * <b>don't do time-consuming tasks here!</b >
     *
     * @param context
     * @return <code> true </code> if the data can be sent, otherwise return <code> false</code>
     */
    boolean checkShouldSend(Context context);

}
