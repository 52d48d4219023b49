/*
 * Drives MyBluetooth and BluetoothLeService against the simulated shaker and checks what the game
 * is told, what reaches the write characteristic and the link state. Each test starts with the
 * adapter on and the activity launched. The heartbeat watchdog, the service poll and the Bluetooth
 * restart run on real timer threads, so those tests sleep in wall-clock time. The @After step
 * cancels the app's timers so none of them reaches into the next test.
 */
package org.cocos2dx.bluetoothlegatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.Shaker;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyBluetoothTest {
    /**
     * A new Shaker for each test; its constructor captures System.out for heard() and clears
     * AppActivity.mAppActivity.
     */
    private final Shaker shaker = new Shaker();

    @Before
    public void start() {
        shadowOf(shaker.adapter).setEnabled(true);
        shaker.launch();
    }

    @After
    public void close() throws Exception {
        shaker.close();
    }

    /**
     * Connect type 1 lets the next sighting of an unsaved shaker start a connection. forget() then
     * clears the captured output, so later heard() checks only match lines told after the link is
     * up.
     */
    private void connect() throws InterruptedException {
        MyBluetooth.setConnectType(1);
        shaker.connect();
        assertTrue(shaker.heard("game: readConnectState(true,true)"));
        shaker.forget();
    }

    /** The game hears that the link is down, and a new scan runs. */
    private void assertLinkDownAndScanning() throws InterruptedException {
        assertEquals(0, MyBluetooth.getConnectedState());
        assertTrue(shaker.heard("game: readConnectState(false,false)"));
        // Exactly one scan callback, so scanning restarted once and not twice.
        assertEquals(1, shaker.scans().size());
    }

    @Test
    public void scanReportsAnUnsavedShakerAndIgnoresOtherNames() throws Exception {
        BluetoothDevice unnamed = shaker.adapter.getRemoteDevice("00:11:22:33:44:01");
        BluetoothDevice other = shaker.adapter.getRemoteDevice("00:11:22:33:44:02");
        // A name that only starts with the shaker's name must not count as a shaker.
        shadowOf(other).setName("BED SHAKER 2");
        shaker.advertise(unnamed);
        shaker.advertise(other);
        shaker.advertise(shaker.device);

        assertTrue(shaker.heard("game: scanNewDevice"));
        // First and last positions agree, so the two other devices produced no report.
        assertEquals(shaker.told().indexOf("game: scanNewDevice"), shaker.told().lastIndexOf("game: scanNewDevice"));
        // Reporting a new shaker opens no GATT connection to either device.
        assertEquals(0, shadowOf(shaker.device).getBluetoothGatts().size() + shadowOf(other).getBluetoothGatts().size());

        // Once the game picks the shaker, its next advertisement starts the connection.
        MyBluetooth.setConnectType(1);
        shaker.advertise(shaker.device);
        assertTrue(shaker.heard("game: startConnecting(true)"));
        assertEquals(1, shadowOf(shaker.device).getBluetoothGatts().size());
    }

    @Test
    public void scanConnectsToASavedShaker() throws Exception {
        // With the address saved, the scan connects at once without asking the game.
        MyBluetooth.mMyBLE.saveConnectedAddress(Shaker.ADDRESS, true);
        shaker.advertise(shaker.device);

        assertTrue(shaker.heard("game: startConnecting(true)"));
        assertEquals(1, shadowOf(shaker.device).getBluetoothGatts().size());
        assertFalse(shaker.told().contains("game: scanNewDevice"));
    }

    @Test
    public void connectFindsTheCharacteristicsEnablesNotificationsAndSavesTheAddress() throws Exception {
        connect();

        assertEquals(2, MyBluetooth.getConnectedState());
        assertTrue(MyBluetooth.mMyBLE.isbConnected() && MyBluetooth.mMyBLE.isbGetServer() && MyBluetooth.mMyBLE.getState());
        assertSame(MyBluetooth.mMyBLE, MyBluetooth.getMyBluetooth());
        assertTrue(MyBluetooth.mMyBLE.getConnectedAddress(Shaker.ADDRESS));
        BluetoothGattDescriptor config = shaker.read.getDescriptor(UUID.fromString(BluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG));
        // Notifications were switched on by writing the enable value to the read characteristic's
        // client configuration descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
    }

    @Test
    public void sendDataGoesOutInChunksOfTwentyOneMessageAfterAnother() throws Exception {
        connect();
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // While every write reports busy nothing may be recorded, yet both messages must still go
        // out later.
        shadowOf(shaker.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        MyBluetooth.mMyBLE.sendData(data, 0);
        MyBluetooth.mMyBLE.sendData(new byte[] {1, 2, 3}, 0);
        shaker.idle(100);
        assertEquals(0, shaker.written.size());
        shadowOf(shaker.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        // Shaker.idle records a write only when the latest written array changes between 5 ms
        // steps, so four entries show the writes went out one by one.
        shaker.idle(100);

        assertEquals(4, shaker.written.size());
        // 45 bytes split as 20, 20 and 5, then the second message whole.
        assertArrayEquals(Arrays.copyOfRange(data, 0, 20), shaker.written.get(0));
        assertArrayEquals(Arrays.copyOfRange(data, 20, 40), shaker.written.get(1));
        assertArrayEquals(Arrays.copyOfRange(data, 40, 45), shaker.written.get(2));
        assertArrayEquals(new byte[] {1, 2, 3}, shaker.written.get(3));
    }

    @Test
    public void receivedDataReachesTheGameAndHeartbeatsHoldOffTheWatchdog() throws Exception {
        connect();
        Thread.sleep(1500); // the service poll, which also restarts the count, is over by then
        Field seconds = MyBluetooth.class.getDeclaredField("mHeartSecCount");
        seconds.setAccessible(true);
        // 29 puts the seconds counter close enough to the watchdog's limit that 2.5 s without a
        // reset drops the link.
        seconds.setInt(MyBluetooth.mMyBLE, 29);
        // A frame with 0x17 as its third byte counts as a heartbeat, so the link survives the
        // wait.
        shaker.send((byte) 0xaa, (byte) 0x03, (byte) 0x17, (byte) 0x66);
        assertTrue(shaker.heard("game: readDataCallBack(aa 03 17 66)"));
        Thread.sleep(2500);
        assertEquals(2, MyBluetooth.getConnectedState());

        seconds.setInt(MyBluetooth.mMyBLE, 29);
        // A frame with 0x21 there does not reset the counter, so the watchdog fires.
        shaker.send((byte) 0xaa, (byte) 0x03, (byte) 0x21, (byte) 0x5c);
        Thread.sleep(2500);
        assertLinkDownAndScanning();
    }

    @Test
    public void disconnectFromTheGameOrTheShakerReportsItAndScansAgain() throws Exception {
        connect();
        MyBluetooth.mMyBLE.disConnectBLE(Shaker.ADDRESS);
        assertLinkDownAndScanning();

        // No connect type is set this time: the address saved by the first connection makes the
        // scan reconnect by itself.
        shaker.connect();
        assertEquals(2, MyBluetooth.getConnectedState());
        // Cleared so heard() cannot match the report from the game-side disconnect.
        shaker.forget();
        shadowOf(shaker.gatt).notifyDisconnection(Shaker.ADDRESS);
        assertLinkDownAndScanning();
    }

    @Test
    public void adapterOffReportsTheLinkDownOnScansAgainAndTheGameSwitchesIt() throws Exception {
        connect();
        // No scan runs while the link is up.
        assertEquals(0, shaker.scans().size());
        shaker.power(false);
        assertFalse(MyBluetooth.mMyBLE.getState());
        assertTrue(shaker.heard("game: readConnectState(true,false)"));

        shaker.power(true);
        assertEquals(1, shaker.scans().size());
        MyBluetooth.mMyBLE.onResume();
        // Resuming must not register a second adapter-state receiver.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).size());

        MyBluetooth.openBT(false);
        shaker.idle(0);
        assertFalse(shaker.adapter.isEnabled());
        MyBluetooth.openBT(true);
        shaker.idle(0);
        assertTrue(shaker.adapter.isEnabled());
        // restartBLE turns the adapter off at once and back on within 5.3 s of real time, with no
        // looper idling.
        MyBluetooth.mMyBLE.restartBLE();
        assertFalse(shaker.adapter.isEnabled());
        Thread.sleep(5300);
        assertTrue(shaker.adapter.isEnabled());
    }

    @Test
    public void serviceFindsOnlyConnectedDevicesAndDoesNotConnectTwice() {
        BluetoothLeService service = new BluetoothLeService(RuntimeEnvironment.getApplication());
        assertTrue(service.initialize());
        boolean[] ready = new boolean[1];
        // ready becomes true only for a report saying both connected and services found.
        service.setOnConnectListener((gatt, connected, getServer) -> ready[0] = connected && getServer);
        assertTrue(service.connect(Shaker.ADDRESS));
        assertNull(service.findConnectedDevice(""));
        assertNull(service.findConnectedDevice(Shaker.ADDRESS));
        List<BluetoothGatt> gatts = shadowOf(shaker.device).getBluetoothGatts();
        // A failed connect, status 133 and disconnected, must close that GATT and leave no device
        // record.
        shadowOf(gatts.get(0)).getGattCallback().onConnectionStateChange(gatts.get(0), 133, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatts.get(0)).isClosed());
        assertTrue(service.mHaveConnectDevices.isEmpty());

        assertTrue(service.connect(Shaker.ADDRESS));
        assertTrue(service.connect(Shaker.ADDRESS)); // still pending: its own GATT connects
        assertTrue(ready[0]);
        // Only one new GATT was opened for the two calls.
        assertEquals(2, gatts.size());
        // An empty address matches whichever device is connected; another address matches none.
        assertEquals(Shaker.ADDRESS, service.findConnectedDevice("").mAddress);
        assertSame(gatts.get(1), service.findConnectedDevice(Shaker.ADDRESS).mGatt);
        assertNull(service.findConnectedDevice("00:11:22:33:44:01"));

        ready[0] = false;
        // Connecting to a device that is already up reports ready again with no new GATT and no
        // second record.
        assertTrue(service.connect(Shaker.ADDRESS));
        assertTrue(ready[0]);
        assertEquals(2, gatts.size());
        assertEquals(1, service.mHaveConnectDevices.size());
    }

    @Test
    public void serviceGivesUpOnADeviceThatOffersNoServices() throws Exception {
        // java.util.Timer threads are named "Timer-N", so this collects exceptions that escape any
        // timer thread.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (thread.getName().startsWith("Timer")) {
                crashes.add(e);
            }
        });
        try {
            // The shaker now offers no services, so discovery never succeeds.
            shadowOf(shaker.device).setGattConnectionInterceptor(gatt -> { });
            BluetoothLeService service = new BluetoothLeService(RuntimeEnvironment.getApplication());
            assertTrue(service.initialize());
            List<Boolean> heard = new CopyOnWriteArrayList<>();
            service.setOnConnectListener((gatt, connected, getServer) -> heard.add(connected));
            service.connect(Shaker.ADDRESS);
            shaker.acceptConnection();
            Field polls = BluetoothLeService.class.getDeclaredField("mGetServiceCount");
            polls.setAccessible(true);
            polls.setInt(service, 9); // the next poll, a second after connecting, is the tenth
            Thread.sleep(1500);

            // Giving up reports the link as not connected and drops the device record without an
            // exception on the timer thread.
            assertTrue(heard.contains(false));
            assertTrue(service.mHaveConnectDevices.isEmpty());
            assertEquals(0, crashes.size());
        } finally {
            // Restored so later tests keep the default handler.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
