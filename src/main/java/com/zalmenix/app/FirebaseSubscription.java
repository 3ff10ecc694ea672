/*
 * Wraps Firebase Cloud Messaging topic subscription with a debug log line. Callers pass the full
 * topic name, such as "channel_" plus a channel id from notifications.
 */
package com.zalmenix.app;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseSubscription {

    public static void subscribe(String topic)
    {
        Log.d(MainActivity.TAG, "Suscribimos al canal " + topic);
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public static void unsubscribe(String topic)
    {
        Log.d(MainActivity.TAG, "Desuscribimos del canal " + topic);
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }
}
