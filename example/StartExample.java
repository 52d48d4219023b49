import static org.robolectric.Shadows.shadowOf;

import org.cocos2dx.Shaker;
import org.cocos2dx.bluetoothlegatt.MyBluetooth;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric with Bluetooth on and a stand-in "BED SHAKER" in range, and
 * prints the app's log and the "game: ..." lines of the C++ game stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Shaker shaker = new Shaker();
        shadowOf(shaker.adapter).setEnabled(true);
        shaker.launch();

        shaker.advertise(shaker.device);
        shaker.heard("game: scanNewDevice");
        // The player picks the new shaker: the game asks for it to be connected to.
        MyBluetooth.setConnectType(1);
        shaker.connect();
        shaker.heard("game: readConnectState(true,true)");
        shaker.send((byte) 0xaa, (byte) 0x03, (byte) 0x17, (byte) 0x66);
        shaker.heard("game: readDataCallBack(aa 03 17 66)");
        shaker.idle(3000);
        shaker.close();
    }
}
