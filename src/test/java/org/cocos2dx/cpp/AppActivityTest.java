/*
 * Launches the activity with the adapter on and then off, and checks what start-up sets up: the
 * static activity handle, the notification handle with its ongoing notification, and the scan, or
 * the toast when Bluetooth is off.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.cocos2dx.Shaker;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private final Shaker shaker = new Shaker();

    @After
    public void close() throws Exception {
        shaker.close();
    }

    @Test
    public void startWithBluetoothOnSetsUpTheHandleNotifiesAndScans() {
        shadowOf(shaker.adapter).setEnabled(true);
        // Launched here and not in a @Before method, because each test picks the adapter state
        // first.
        AppActivity activity = shaker.launch();

        assertSame(activity, AppActivity.mAppActivity);
        assertTrue(NotificationHandle.getInstance() != null);
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Alarm Clock", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(1, shaker.scans().size());
    }

    @Test
    public void startWithBluetoothOffShowsTheToastAndDoesNotScan() {
        shaker.launch();

        assertEquals("请打开蓝牙", ShadowToast.getTextOfLatestToast());
        // Enabling the adapter silently, with no state-change broadcast, must not start a scan.
        shadowOf(shaker.adapter).setEnabled(true);
        assertEquals(0, shaker.scans().size());
    }
}
