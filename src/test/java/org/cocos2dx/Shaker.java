package org.cocos2dx;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.bluetoothlegatt.BluetoothLeService;
import org.cocos2dx.bluetoothlegatt.MyBluetooth;
import org.cocos2dx.cpp.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the bed shaker through Robolectric's Bluetooth shadows, and hears what the C++ game
 * stand-in is told (it prints "game: ..." lines to System.out).
 */
public class Shaker {
    public static final String ADDRESS = "C4:4F:33:12:34:56";
    public final BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    public final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
    public final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(BluetoothLeService.UUID_WRITE_KEY),
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    public final BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(UUID.fromString(BluetoothLeService.UUID_READ_KEY),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    public final List<byte[]> written = new ArrayList<>();
    public BluetoothGatt gatt;
    private byte[] lastWritten = null;
    private final StringBuffer game = new StringBuffer();
    private final PrintStream console = System.out;

    public Shaker() {
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                game.append((char) b);
            }
        }, true));
        shadowOf(device).setName("BED SHAKER");
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        read.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(read);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(read);
        });
        AppActivity.mAppActivity = null;
    }

    /** Switches the adapter and tells the app, as the system would. */
    public void power(boolean on) {
        shadowOf(adapter).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle(0);
    }

    public AppActivity launch() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        idle(0);
        return activity;
    }

    public List<ScanCallback> scans() {
        return adapter.isEnabled() ? new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) : new ArrayList<>();
    }

    /** A device in range answers every running scan; the scanner hands on its batch a second later. */
    public void advertise(BluetoothDevice advertiser) {
        for (ScanCallback callback : scans()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(advertiser, null, -50, System.nanoTime()));
        }
        idle(1000);
    }

    /** The shaker takes the app's newest GATT connection. */
    public void acceptConnection() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle(0);
    }

    public void connect() {
        advertise(device);
        acceptConnection();
    }

    /** The shaker sends a notification on its read characteristic. */
    public void send(byte... value) {
        read.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, read);
    }

    /** Runs the send loop for the given time, collecting what reaches the write characteristic. */
    public void idle(long millis) {
        for (long t = 0; t <= millis; t += 5) {
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
            if (gatt != null) {
                byte[] last = shadowOf(gatt).getLatestWrittenBytes();
                if (last != lastWritten) {
                    written.add(lastWritten = last);
                }
            }
        }
    }

    /** Waits up to two seconds for the game to be told the line. */
    public boolean heard(String line) throws InterruptedException {
        for (int i = 0; i < 100 && !game.toString().contains(line + System.lineSeparator()); i++) {
            Thread.sleep(20);
        }
        return game.toString().contains(line + System.lineSeparator());
    }

    /** What the game has been told so far. */
    public String told() {
        return game.toString();
    }

    public void forget() {
        game.setLength(0);
        written.clear();
    }

    /** Restores System.out and stops the app's timers, which would outlive the test and reach into the next. */
    public void close() throws Exception {
        System.setOut(console);
        Object bluetooth = MyBluetooth.getMyBluetooth();
        if (bluetooth != null) {
            cancel(bluetooth, MyBluetooth.class, "mHeartTimer");
            cancel(bluetooth, MyBluetooth.class, "mConnectTimer");
            // The service poll would otherwise rediscover the old link in a later test.
            cancel(field(bluetooth, MyBluetooth.class, "mBluetoothLeService"), BluetoothLeService.class, "mGetServerTimer");
        }
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void cancel(Object owner, Class<?> type, String name) throws Exception {
        Timer timer = owner == null ? null : (Timer) field(owner, type, name);
        if (timer != null) {
            timer.cancel();
        }
    }
}
