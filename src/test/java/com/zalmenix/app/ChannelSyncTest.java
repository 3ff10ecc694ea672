/*
 * Drives MainActivity's channel download against a local HTTP server and checks what it leaves
 * behind: the static channel arrays, per-channel values in CANALES, messaging topics and the saved
 * sync day. answer is set by each test before sync runs and is read by the handler on the server's
 * thread, while downloads counts the requests.
 */
package com.zalmenix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelSyncTest {

    HttpServer server;
    String answer;
    AtomicInteger downloads = new AtomicInteger();
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Static arrays outlive a test, so this clears any list left by an earlier one, which lets
        // errorAnswerSavesNoDay see that nothing was stored.
        MainActivity.nombresCanales = null;
        server = TestSupport.serve(exchange -> {
            downloads.incrementAndGet();
            TestSupport.answer(exchange, answer.getBytes(StandardCharsets.UTF_8));
        });
        activity = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        // TestSupport.start presets today's day so that starting makes no request. Removing it
        // afterwards means only sync can put it back.
        activity.sharedPref.edit().remove(activity.lastdaykey).commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    void sync() throws Exception {
        // Waits at most ten seconds, so a hung server fails the test instead of blocking it.
        activity.new JsonTask().execute(TestSupport.url(server, "/app/actions.php?action=channels")).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void channelsAnswerStoresNewDefaultsSubscribesAndSavesTheDay() throws Exception {
        answer = "{\"error\":0,\"channels\":{\"7\":{\"nombre\":\"Deportes\",\"defecto\":1},"
                + "\"9\":{\"nombre\":\"Cultura\",\"defecto\":0},\"11\":{\"nombre\":\"Motor\",\"defecto\":1}}}";
        SharedPreferences canales = activity.getSharedPreferences("CANALES", Context.MODE_PRIVATE);
        // Channel 11 is switched off beforehand even though its default is on, to show that a
        // stored choice wins over the server default.
        canales.edit().putBoolean("11", false).commit();
        Set<String> topics = FirebaseMessaging.getInstance().topics;
        // Topics 9 and 11 start out subscribed so the test can see sync remove them: 9 because its
        // default is off, and 11 because of the stored false.
        topics.add("channel_9");
        topics.add("channel_11");

        sync();

        assertArrayEquals(new String[]{"7", "9", "11"}, MainActivity.idCanales);
        assertArrayEquals(new String[]{"Deportes", "Cultura", "Motor"}, MainActivity.nombresCanales);
        assertArrayEquals(new boolean[]{true, false, true}, MainActivity.defectoCanales);
        // Channel 7 had no stored value and gets its default, true. Channel 9 gets false, and
        // channel 11 keeps its stored false.
        assertTrue(canales.getBoolean("7", false));
        assertFalse(canales.getBoolean("9", true));
        assertFalse(canales.getBoolean("11", true));
        assertTrue(topics.contains("channel_7"));
        assertFalse(topics.contains("channel_9"));
        assertFalse(topics.contains("channel_11"));
        assertTrue(activity.sharedPref.contains(activity.lastdaykey));

        // Built directly, so no day is preset. Only the day that sync saved can stop this start
        // from downloading again, and the count of 1 confirms that it did.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(next.UPDATECHANNELS);
        assertEquals(1, downloads.get());
    }

    @Test
    public void errorAnswerSavesNoDay() throws Exception {
        answer = "{\"error\":1}";

        sync();

        // An error answer replaces no array and stores no day, so the next start would try the
        // download again.
        assertNull(MainActivity.nombresCanales);
        assertFalse(activity.sharedPref.contains(activity.lastdaykey));
    }
}
