package com.dalmero.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ongoing prayer card. */
@RunWith(RobolectricTestRunner.class)
public class OngoingTest {
    Application c = RuntimeEnvironment.getApplication();
    NotificationManager nm = Notifier.nm(c);

    @Test public void refreshShowsTheCurrentPrayerAndGoesWhenSwitchedOff() {
        PlanTest.cache(c, "{\"ongoing\":true,\"area\":\"الرياض\",\"tx\":\"#000000\"}");
        Ongoing.refresh(c);
        Notification n = shadowOf(nm).getNotification(10);
        assertEquals("ongoing", n.getChannelId());
        assertEquals(R.layout.notif_ongoing, n.contentView.getLayoutId());
        View v = n.contentView.apply(c, null);
        assertEquals("أذان الفجر:", ((TextView) v.findViewById(R.id.name)).getText().toString());
        assertEquals("05:12", ((TextView) v.findViewById(R.id.time)).getText().toString());
        assertEquals("المتبقي:", ((TextView) v.findViewById(R.id.cdl)).getText().toString());
        // Black text is readable on the light shade Robolectric reports.
        assertEquals(0xFF000000, ((TextView) v.findViewById(R.id.l1)).getCurrentTextColor());
        Prefs.putSettings(c, "{\"ongoing\":false}");
        Ongoing.refresh(c);
        assertNull(shadowOf(nm).getNotification(10));
    }

    @Test public void coloursAreUsedOnlyWhenReadable() {
        assertTrue(Ongoing.readable(0xFFFFFFFF, true));
        assertFalse(Ongoing.readable(0xFFFFFFFF, false));
        assertTrue(Ongoing.readable(0xFF000000, false));
        assertFalse(Ongoing.readable(0xFF000000, true));
        assertFalse(Ongoing.readable(0xFF0000FF, true));
        assertTrue(Ongoing.readable(0xFF00FF00, true));
    }
}
