package org.cocos2dx.cpp;

import android.os.Bundle;

import org.cocos2dx.bluetoothlegatt.MyBluetooth;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher activity: sets up the notification handle and the Bluetooth link to the shaker.
 */
public class AppActivity extends Cocos2dxActivity {
    public static AppActivity mAppActivity = null;
    public boolean bDestroy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppActivity = this;
        new NotificationHandle().init(this);
        new MyBluetooth(this);
    }

    @Override
    protected void onDestroy() {
        bDestroy = true;
        super.onDestroy();
    }
}
