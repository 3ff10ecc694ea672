/*
 * Fills the static channel arrays with two channels, presets one stored value, and drives the
 * notifications screen through its list. Checks the titles, checks that a stored value beats the
 * default, and checks that each tap both stores the new value in CANALES and changes the channel_
 * topic.
 */
package com.zalmenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void oneCheckboxPerChannelWhoseChangeIsStoredAndSubscribed() {
        MainActivity.nombresCanales = new String[]{"Deportes", "Cultura"};
        MainActivity.idCanales = new String[]{"7", "9"};
        MainActivity.defectoCanales = new boolean[]{false, false};
        // This is the same file that notifications opens, so the stored true for channel 9 is what
        // its checkbox shows.
        SharedPreferences canales = RuntimeEnvironment.getApplication().getSharedPreferences("CANALES", Context.MODE_PRIVATE);
        canales.edit().putBoolean("9", true).commit();

        notifications screen = Robolectric.buildActivity(notifications.class).setup().get();
        // Runs queued main-thread work so that the list is ready before it is read.
        TestSupport.idle();
        CheckBoxPreference deportes = (CheckBoxPreference) screen.getPreferenceScreen().getPreference(0);
        CheckBoxPreference cultura = (CheckBoxPreference) screen.getPreferenceScreen().getPreference(1);
        assertEquals("Deportes", deportes.getTitle());
        assertFalse(deportes.isChecked());
        assertEquals("Cultura", cultura.getTitle());
        assertTrue(cultura.isChecked());

        // Position 1 is the second checkbox, Cultura, and a tap flips it from true to false.
        screen.getListView().performItemClick(null, 1, 1);
        assertFalse(canales.getBoolean("9", true));
        assertFalse(FirebaseMessaging.getInstance().topics.contains("channel_9"));

        // A second tap flips it back and subscribes again.
        screen.getListView().performItemClick(null, 1, 1);
        assertTrue(canales.getBoolean("9", false));
        assertTrue(FirebaseMessaging.getInstance().topics.contains("channel_9"));
    }
}
