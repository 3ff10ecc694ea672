/*
 * Builds a preference screen at runtime with one checkbox per channel, taken from MainActivity's
 * static idCanales, nombresCanales and defectoCanales. These arrays are read at the same index, so
 * they must be filled and of equal length before the screen opens. Each change is stored by the
 * framework and also subscribes or unsubscribes the matching messaging topic.
 */
package com.zalmenix.app;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

// Un canal por casilla; su estado se guarda en las preferencias CANALES bajo el id del canal, como en JsonTask.
public class notifications extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any preference is added, so the checkboxes read and write the CANALES
        // file instead of the default one.
        getPreferenceManager().setSharedPreferencesName("CANALES");
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(screen);

        for (int contary = 0; contary < MainActivity.idCanales.length; ++contary)
        {
            CheckBoxPreference canal = new CheckBoxPreference(this);
            canal.setKey(MainActivity.idCanales[contary]);
            canal.setTitle(MainActivity.nombresCanales[contary]);
            // The default applies only when the channel id has no stored value. A stored true on a
            // default-false channel shows as checked.
            canal.setDefaultValue(MainActivity.defectoCanales[contary]);
            canal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The topic is "channel_" plus the key, so channel 7 maps to channel_7.
                    if ((Boolean) newValue)
                        FirebaseSubscription.subscribe("channel_" + preference.getKey());
                    else
                        FirebaseSubscription.unsubscribe("channel_" + preference.getKey());
                    // Returning true lets the checkbox store the new value. Returning false would
                    // keep the old value even though the topic had already changed.
                    return true;
                }
            });
            screen.addPreference(canal);
        }
    }
}
