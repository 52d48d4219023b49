/*
 * Checks the frames NotificationHandle sends to a connected shaker for calls, app notifications,
 * switches, alarms and the clock, plus its settings and byte helpers. Each test starts connected,
 * and assertSent idles the looper, compares all writes against the expected frames and clears the
 * record. Each frame spelled out here starts with 0xaa and a length byte counting the bytes after
 * it, and its last byte makes those bytes after 0xaa sum to 0x100.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.cocos2dx.Shaker;
import org.cocos2dx.bluetoothlegatt.MyBluetooth;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationHandleTest {
    private final Shaker shaker = new Shaker();
    private AppActivity activity;

    @Before
    public void start() throws Exception {
        shadowOf(shaker.adapter).setEnabled(true);
        activity = shaker.launch();
        MyBluetooth.setConnectType(1);
        shaker.connect();
        shaker.forget();
    }

    @After
    public void close() throws Exception {
        shaker.close();
    }

    private static byte[] frame(int... bytes) {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        return frame;
    }

    private void assertSent(byte[]... frames) {
        // With no frames given, this asserts that nothing was sent.
        shaker.idle(100);
        assertEquals(frames.length, shaker.written.size());
        for (int i = 0; i < frames.length; i++) {
            assertArrayEquals(frames[i], shaker.written.get(i));
        }
        shaker.forget();
    }

    @Test
    public void ringingSendsTheCallFrameOffHookTheHookFrameAndOutgoingNothing() {
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        // An outgoing call sends no frame; only the incoming ring does.
        activity.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5551234"));
        assertSent();

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // 'A' is 0x41, and 0x02 + 0x41 + 0xbd = 0x100.
        assertSent(frame(0xaa, 0x02, 'A', 0xbd));

        // No broadcast follows this change, so the off-hook frame comes from the call state set on
        // the telephony shadow alone.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertSent(frame(0xaa, 0x02, 'P', 0xae));
    }

    @Test
    public void appNotificationsSendTheirSourceFrameUnlessUnknownOrSwitchedOff() {
        MyNotification service = Robolectric.setupService(MyNotification.class);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        // isMyNet gives WhatsApp packages index 4, and the frame carries 'B' as its source.
        event.setPackageName("com.whatsapp");
        event.getText().add("Hello");
        service.onAccessibilityEvent(event);
        assertSent(frame(0xaa, 0x02, 'B', 0xbc));

        // Through the service an unknown package sends nothing, unlike getNotification called with
        // false in the last test.
        event.setPackageName("com.example.mail");
        service.onAccessibilityEvent(event);
        assertSent();

        // Setting WhatsApp's index 4 to true stops its frames.
        NotificationHandle.setOpenByIndex(4, true);
        event.setPackageName("com.whatsapp");
        service.onAccessibilityEvent(event);
        assertSent();
    }

    @Test
    public void switchZeroSendsAllSixteenSwitchesHighBitFirst() {
        // Other switches send nothing; switch 0 sends all sixteen as two bytes, high bit first:
        // index 0 is 0x80 of the first byte and index 9 is 0x40 of the second.
        NotificationHandle.setOpenByIndex(9, true);
        assertSent();
        NotificationHandle.setOpenByIndex(0, true);
        assertSent(frame(0xaa, 0x04, 0x39, 0x80, 0x40, 0x03));
    }

    @Test
    public void alarmsAndClockGoOutAsTheirFramesAndFromAndroidOnlyWithoutTheActivity() {
        NotificationHandle handle = NotificationHandle.mHandle;
        // The eight-entry array maps index i to bit i: 1 + 4 + 128 gives the 0x85 sent after hour
        // 7 and minute 30.
        handle.setAllAlarmData(1, new int[] {7}, new int[] {30}, new int[] {1, 0, 1, 0, 0, 0, 0, 1}, new int[] {1});
        handle.sendAlarmDataToBt();
        byte[] alarm = frame(0xaa, 0x06, '@', 7, 30, 0x85, 0x01, 0x0f);
        assertSent(alarm);

        handle.syncTime();
        shaker.idle(100);
        Calendar now = Calendar.getInstance();
        byte[] time = shaker.written.get(0);
        // Only the first eight bytes are pinned; the year goes out minus 2000 and the month
        // counted from 1, and the tenth byte must equal getCHKSU of the frame.
        assertArrayEquals(frame(0xaa, 0x08, '8', now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)), Arrays.copyOf(time, 8));
        assertEquals(NotificationHandle.getCHKSU(time), time[9] & 0xff);
        shaker.forget();

        // With the activity present nothing goes out; with mAppActivity cleared, three '8' frames
        // and then the alarm frame follow.
        handle.sendDataFromAndroid();
        assertSent();
        AppActivity.mAppActivity = null;
        handle.sendDataFromAndroid();
        shaker.idle(100);
        assertEquals(4, shaker.written.size());
        for (int i = 0; i < 3; i++) {
            assertEquals('8', shaker.written.get(i)[2]);
        }
        assertArrayEquals(alarm, shaker.written.get(3));
    }

    @Test
    public void settingsKeepIntegersAndStringsAndConvertOtherTypes() {
        NotificationHandle.setIntegerForKey("level", 7);
        assertEquals(7, NotificationHandle.getIntegerForKey("level", 0));
        assertEquals(5, NotificationHandle.getIntegerForKey("missing", 5));
        NotificationHandle.setStringForKey("name", "12");
        assertEquals("12", NotificationHandle.getStringForKey("name", ""));
        // A stored string is parsed when read as an integer.
        assertEquals(12, NotificationHandle.getIntegerForKey("name", 0));
        activity.getSharedPreferences("AndroidPrefsFile", 0).edit().putFloat("volume", 3.7f).putBoolean("on", true).commit();
        // Other types are converted: the float 3.7 reads as 3 and true reads as 1.
        assertEquals(3, NotificationHandle.getIntegerForKey("volume", 0));
        assertEquals(1, NotificationHandle.getIntegerForKey("on", 0));
        assertEquals(NotificationHandle.mHandle, NotificationHandle.getInstance());
    }

    @Test
    public void hexHelpersTakeWholeBytePairs() {
        assertArrayEquals(frame(0x1a, 0x2b), NotificationHandle.hexStringToBytes("1a2B"));
        // An odd trailing digit is dropped, and case does not matter.
        assertArrayEquals(frame(0x1a), NotificationHandle.hexStringToBytes("1A2"));
        assertNull(NotificationHandle.hexStringToBytes(null));
        // intToBytes is big-endian and drops leading zero bytes, so 0x1a2b gives two bytes while
        // -2 keeps all four.
        assertArrayEquals(frame(0x1a, 0x2b), NotificationHandle.intToBytes(0x1a2b));
        assertArrayEquals(frame(0xff, 0xff, 0xff, 0xfe), NotificationHandle.intToBytes(-2));
    }

    @Test
    public void logLinesReachTheLogFile() throws Exception {
        LogToFile.w("Shaker", "battery low");
        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "log.txt").toPath()), "UTF-8");
        assertTrue(log.contains("W/Shaker: battery low\n"));
    }

    @Test
    public void checksumAndSourceMatchingRules() {
        // 0x02 + 0x51 = 0x53, and 0x100 - 0x53 = 0xad.
        assertEquals(0xad, NotificationHandle.getCHKSU(frame(0xaa, 0x02, 'Q', 0)));
        NotificationHandle handle = NotificationHandle.mHandle;
        // Some longer package names map like their base app, while others, such as the work email
        // and Instagram Lite ones, get -1; two different messaging packages share index 2.
        assertEquals(4, handle.isMyNet("com.whatsapp.w4b", ""));
        assertEquals(10, handle.isMyNet("com.tencent.mobileqqi", ""));
        assertEquals(-1, handle.isMyNet("com.sky", ""));
        assertEquals(-1, handle.isMyNet("com.android.email.work", ""));
        assertEquals(-1, handle.isMyNet("com.instagram.android.lite", ""));
        assertEquals(2, handle.isMyNet("com.android.mms.service", ""));
        assertEquals(2, handle.isMyNet("com.samsung.android.messaging", ""));
        // Called with false, an unknown package still sends the 'Q' frame.
        handle.getNotification("com.example.mail", false, "");
        assertSent(frame(0xaa, 0x02, 'Q', 0xad));
    }
}
