/*
 * Follows the settings link from a started MainActivity into SettingsActivity and turns its
 * notification checkbox off. Then checks that the next start reads the new value into
 * NOTIFICACIONES.
 */
package com.zalmenix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsLinkOpensTheScreenWhoseCheckboxTheNextStartReads() {
        // Preset so that the link opens settings at once instead of first downloading channels.
        MainActivity.nombresCanales = new String[]{"Deportes"};
        MainActivity activity = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        assertTrue(activity.NOTIFICACIONES);
        shadowOf(activity.webview).getWebViewClient().shouldOverrideUrlLoading(activity.webview, "https://newsportal.example/settings");

        // The started intent is passed on, so the screen opens as the link would open it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        CheckBoxPreference checkbox = (CheckBoxPreference) settings.findPreference("notification_checkbox");
        assertTrue(checkbox.isChecked());
        // Position 0 is notification_checkbox, and the tap turns it from checked to unchecked.
        settings.getListView().performItemClick(null, 0, 0);

        assertFalse(checkbox.isChecked());
        assertFalse(TestSupport.start(new Intent(Intent.ACTION_MAIN)).NOTIFICACIONES);
    }
}
