/*
 * Checks the page bridge registered as "JSInterface". Its device readings come back positive, and
 * a user saved through it is read by the next MainActivity start.
 */
package com.zalmenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptInterfaceTest {

    @Test
    public void pageReadsTheDeviceAndHandsInTheUserThatTheNextStartReads() {
        MainActivity activity = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(activity.webview).getJavascriptInterface("JSInterface");

        assertTrue(bridge.screenRes() > 0);
        assertTrue(bridge.getTotalRAM() > 0);
        bridge.save_user("42", "c0ffee");

        // A fresh activity is needed because the saved values are read when MainActivity starts.
        MainActivity next = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        assertEquals("42", next.id_usuario);
        assertEquals("c0ffee", next.hash);
    }
}
