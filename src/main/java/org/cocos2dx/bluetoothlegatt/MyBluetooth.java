/*
 * Finds and keeps one Bluetooth LE link for a cocos2d-x game and reports its state to native code,
 * which always runs on the GL thread via queueEvent. Scans come in one-second batches and are
 * matched by exact device name. A device not saved before is only announced; a saved one is
 * connected through BluetoothLeService. Outgoing bytes are drained from a queue in 20-byte chunks
 * by a Handler loop that reruns every 15 ms. A one-second timer counts seconds since the last
 * heartbeat packet and, past 30, tears the link down and rescans. An adapter-state receiver
 * restarts scanning when Bluetooth turns on and clears the link flags when it turns off; the
 * constructor publishes the instance in a static field that the static entry points use.
 */
package org.cocos2dx.bluetoothlegatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.LogToFile;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MyBluetooth {

    private static final String TAG ="我的通知 MyBluetooth";
    /**
     * Snapshot of a device's name and address, taken once when the object is built.
     */
    public class  BLEInfo {
        private String mName = null;
        private String mAddress = null;
        public BLEInfo(BluetoothDevice mdevice){
            mName = mdevice.getName();
            mAddress = mdevice.getAddress();
        }
    }

    /**
     * One queued outgoing message; mCount is the offset of the first byte not yet sent, and
     * mAddress is what sendDataTimer passes to findConnectedDevice.
     */
    private class SendDataInfo{
        public String mAddress = null;
        public byte[] mMsgData = null;
        public int mCount = 0;
        public SendDataInfo(byte[] mData,String address) {
            mMsgData = mData;
            mAddress = address;
            mCount = 0;

        }
    }

    /**
     * Set by the constructor; static entry points such as openBT and getConnectedState, and the
     * state receiver, reach the live instance through it.
     */
    static MyBluetooth mMyBLE = null;

    /**
     * Names accepted by ispixelBLE; a match must be exact and case-sensitive.
     */
    private static final String[] BLE_DEVICE_NAME ={"Super Bed Shaker","BED SHAKER","PixelBoom10_DA87","ZhuRFID"};

    private BluetoothAdapter mBluetoothAdapter;
    public Context mContext = null;

    private ArrayList<BLEInfo> mScanDeviceList;

    private boolean mScanning = false;

    /**
     * isConnecting is true from ConnectBLE until the connect callback settles it or a disconnect
     * clears it; while it or bGetServer is true, scanLeDevice(true) and ConnectBLE do nothing.
     */
    boolean isConnecting = false;
    private boolean bConnected = false;
    private boolean bGetServer = false;
    private boolean bRegistered = false;
    boolean btOn = false;

    private BluetoothLeService mBluetoothLeService;

    private Timer mConnectTimer = null;
    private Timer mHeartTimer = null;
    /**
     * Seconds since the last reset by a heartbeat packet, a connect callback or a restart; the
     * heartbeat timer acts once it exceeds 30.
     */
    private int mHeartSecCount = 0;
    /**
     * Set by a packet with id 0x17; it makes the next heartbeat tick return early once.
     */
    private boolean bGetHeart = false;
    /**
     * Received packets wait here. The list is cleared as soon as a packet is posted to native
     * code, so it only grows while the activity is missing or destroyed.
     */
    private ArrayList<byte[]> mBackData = null;


    static int mConnectType = 0;//0--主动搜索  1-- 注册计费模式

    public ArrayList<SendDataInfo> mMsgArray;

    /**
     * The standard advertising-data type of a complete local name, suitable as the type argument
     * of adv_report_parse.
     */
    byte BLE_GAP_AD_TYPE_COMPLETE_LOCAL_NAME = 9;


    private static final int MESSAGE_SEND_DATA =       1;
    private static final int MESSAGE_SET_POWER_ON =    4;//打开蓝牙

    /**
     * onScanResult only defers to super because the one-second report delay delivers devices in
     * batches through onBatchScanResults.
     */
    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // A batch can still arrive after scanning was stopped; it is dropped and the stop
            // repeated.
            if(!mScanning){
                LogToFile.i(TAG, "已经控制停止搜索，不接收搜索到的数据");
                stopScan();
                return;
            }

            for (ScanResult result: results ) {
                BluetoothDevice mdevice = result.getDevice();
                String mname = mdevice.getName();
                String muuid= mdevice.getAddress();
                LogToFile.i(TAG, "搜索到设备 name: "+mname+", uuid: "+muuid);

                // With services already obtained, scanning stops and the state is re-reported to
                // native code, but the loop still goes on through the batch.
                if(bGetServer){
                    scanLeDevice(false);
                    javaReadConnectState();
                }

                if(mname!=null && ispixelBLE(mname))
                {
                    LogToFile.i(TAG, "找到设备 ["+mname+"] "+"connected["+bGetServer+"] "+"connecting["+isConnecting+"]");
                    // In search mode, a matching device whose address was never saved as connected
                    // is only announced to native code. The return ends the whole batch, so later
                    // devices in it are not looked at.
                    if(mConnectType==0  && !getConnectedAddress(muuid)){//未保存过的设备，通知c++发现新设备
                        if (AppActivity.mAppActivity!= null) {
                            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    scanNewDevice();
                                }
                            });
                        }
                        return;
                    }

                    // One attempt at a time, and only while the adapter was last seen on.
                    if(!isConnecting && !bGetServer && btOn){
                        ConnectBLE(muuid);
                    }


                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    private  native void scanNewDevice();

    /**
     * Switches the adapter off and back on after 5 seconds; the task cancels itself after
     * enabling. The state receiver then sees the change and starts scanning again.
     */
    void restartBLE(){
        mBluetoothAdapter.disable();
        LogToFile.i(TAG, "关闭蓝牙");
        mHeartSecCount = 0;
        btOn = false;

        Timer mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                if (mBluetoothAdapter != null) {
                    mHeartSecCount = 0;
                    mBluetoothAdapter.enable();
                    LogToFile.i(TAG, "打开蓝牙");
                    this.cancel();
                }

            }
        }, 5000);
    }

    /**
     * Does nothing without an enabled adapter. Starting clears the device list and resets the
     * connect type to 0. It first stops any scan on the same callback so the callback is not
     * registered twice.
     */
    private void scanLeDevice(final boolean enable) {
        if(mBluetoothAdapter== null) return;
        if(!mBluetoothAdapter.isEnabled()) return;

        if (enable) {
            if (isConnecting || bGetServer)  return;

            mScanning = true;
            mScanDeviceList.clear();
            setConnectType(0);//0--主动搜索  1-- 注册计费模式
            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            scanner.stopScan(mLeScanCallback);
            final ScanSettings settings = new ScanSettings.Builder()
                    .setLegacy(false)
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)//低延时模式
                    .setReportDelay(1000) //s数据返回, 设置为0时，则在发现蓝牙设备时立即返回
                    .setUseHardwareBatchingIfSupported(false)
                    .build();
            final List<ScanFilter> filters =new ArrayList<>();
            // A filter with a null service UUID matches any device; selection by name happens in
            // the batch callback.
            filters.add(new ScanFilter.Builder().setServiceUuid(null).build());
            scanner.startScan(filters, settings, mLeScanCallback);
        } else {
            mScanning = false;
            final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            scanner.stopScan(mLeScanCallback);
            LogToFile.i(TAG,"停止搜索" );
        }
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    public boolean getState() {
        return bGetServer;
    }

    /**
     * The constructor already sets bRegistered, so this registers only when the constructor
     * returned early before reaching its own registration.
     */
    public void onResume(){
        // Once is enough: a second registration would hear every change twice.
        if (!bRegistered) {
            mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            bRegistered = true;
        }

    }

    /**
     * The runnable reads bConnected and bGetServer when it runs on the GL thread, not when posted,
     * so a change made in between is what native code receives.
     */
    public void javaReadConnectState() {
        LogToFile.d(TAG, "readConnectState java   bConnected: "+ bConnected + "； bGetServer: " + bGetServer);
        if (AppActivity.mAppActivity != null) {

            DateFormat df = new SimpleDateFormat("yyyy-MM-dd    hh:mm:ss");
            String time = df.format(new Date());
            LogToFile.d(TAG, "连接状态改变 尝试发送给c++ 连接 "+bGetServer+" 时间："+time);

            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    LogToFile.d("bt switch test ", "bt switch test "+bGetServer);

                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd    hh:mm:ss");
                    String time = df.format(new Date());
                    LogToFile.d(TAG, "连接状态改变 正在发送给c++ 连接 "+bGetServer+" 时间："+time);

                    readConnectState(bConnected,bGetServer);
                }
            });
        }
    }

    /**
     * Stops scanning, starts the connection and arms a 20-second watchdog that replaces any
     * earlier one. If services are still missing when it fires, the watchdog disconnects and scans
     * again. With no service object nothing happens and isConnecting stays false.
     */
    public void ConnectBLE(final String uuid){
        LogToFile.i(TAG, "ConnectBLE isConnecting："+isConnecting +"    bGetServer："+bGetServer);
        if(isConnecting || bGetServer)return;
        scanLeDevice(false);

        if (mBluetoothLeService != null) {
            LogToFile.i(TAG, "开始连接:" + uuid );
            mBluetoothLeService.connect(uuid);
            isConnecting = true;

            if(mConnectTimer!=null){
                mConnectTimer.cancel();
                mConnectTimer = null;
            }

            mConnectTimer = new Timer();
            mConnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    if(!bGetServer){
                        LogToFile.i(TAG, "20s没有连接上继续搜索");
                        disConnectBLE(uuid);
                        stopScan();
                        scanLeDevice(true);
                    }
                    mConnectTimer = null;

                }
            }, 20000);

            if (AppActivity.mAppActivity!= null) {
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        startConnecting(true);
                    }
                });
            }
        }
    }

    /**
     * All three flags are cleared before the service disconnects, so the state reported afterwards
     * is always disconnected; the heartbeat recovery passes an empty address.
     */
    public void disConnectBLE(String uuid){
        LogToFile.i(TAG, "主动断开连接:"+uuid);
        isConnecting = false;
        bConnected = false;
        bGetServer = false;
        mBluetoothLeService.disconnect(uuid);
        javaReadConnectState();
    }


    /**
     * Stores one boolean per device address in the private preferences file; true is written once
     * services are obtained.
     */
    void saveConnectedAddress(String address,boolean bConnected){
        SharedPreferences sharedP = mContext.getSharedPreferences("SUPERBEDSHAKER",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedP.edit();
        editor.putBoolean(address, bConnected);
        editor.commit();

    }
    /**
     * An address never stored reads as false, which is what makes a scanned device count as new in
     * search mode.
     */
    boolean getConnectedAddress(String address){
        SharedPreferences sharedP = mContext.getSharedPreferences("SUPERBEDSHAKER",Context.MODE_PRIVATE);
        return sharedP.getBoolean(address, false);
    }

    /**
     * isEnabled() is true only in the fully-on state, so the turning-on and turning-off broadcasts
     * also take the off branch and clear the link state.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                LogToFile.d(TAG, "BluetoothReceiver enable " + mBluetoothAdapter.isEnabled() );

                if ( mBluetoothAdapter.isEnabled() ) {
                    mMyBLE.mScanDeviceList.clear();
                    btOn = true;
                    scanLeDevice(true);
                }else {
                    mMyBLE.mScanDeviceList.clear();
                    btOn = false;

                    if (mConnectTimer != null) {
                        mConnectTimer.cancel();
                        mConnectTimer = null;
                    }

                    scanLeDevice(false);
                    bGetServer = false;
                    javaReadConnectState();
                }

            }
        }
    };

    public static Object getMyBluetooth(){
        return mMyBLE;
    }

    /**
     * Enabling or disabling is posted to mHandler and runs on its thread; arg1 is 1 for on and 0
     * for off.
     */
    public static void openBT(boolean bOn){
        if(mMyBLE!=null){
            Message message = mMyBLE.mHandler.obtainMessage(MESSAGE_SET_POWER_ON);
            message.arg1 = 0;
            if(bOn)message.arg1 = 1;
            mMyBLE.mHandler.sendMessage(message);
        }
    }

    /**
     * Queued with an empty address; the 15 ms handler loop sends it.
     */
    public void sendData(byte[] SendData,int ms){
        mMsgArray.add(new SendDataInfo(SendData,""));
    }

    /**
     * The packet id is the byte at index 2, so a value needs at least three bytes; byte 0x17 marks
     * a heartbeat.
     */
    void readDataFromBLE(BluetoothGattCharacteristic characteristic){
        LogToFile.i(TAG, "readDataFromBLE");

        final byte[] data = characteristic.getValue();

        int packetId = data[2];
        LogToFile.e(TAG, "接收数据：id == "+ packetId);
        if(packetId==0x17){
            bGetHeart = true;
            mHeartSecCount = 0;
        }

        // The same array is both buffered and handed to native code; it is dropped from the buffer
        // only once posted.
        mBackData.add(data);


        LogToFile.e(TAG, "AppActivity.mAppActivity="+AppActivity.mAppActivity);
        if (AppActivity.mAppActivity!= null) {
            if (!AppActivity.mAppActivity.bDestroy) {
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        readDataCallBack(data);
                    }
                });

                mBackData.clear();
            }else{
                LogToFile.e(TAG, "AppActivity.mAppActivity="+"已经被销毁 2");
            }
        }else{
            LogToFile.e(TAG, "AppActivity.mAppActivity="+"已经被销毁 1");
        }

    }

    /**
     * Sends at most 20 bytes per tick. A 45-byte message goes out as 20, 20 and 5 bytes on three
     * ticks about 15 ms apart, and is removed once mCount reaches 45. An empty message writes a
     * zero-length chunk and is removed on the same tick.
     */
    void sendDataTimer(){
        if(mMsgArray.size()>0)
        {
            SendDataInfo mData = mMsgArray.get(0);

            byte[] data = mData.mMsgData;
            String mAddress = mData.mAddress;
            int length = data.length - mData.mCount;
            if(length> 20){
                length = 20;
            }
            byte[] chunk = new byte[length];
            System.arraycopy(data, mData.mCount, chunk, 0, length);
            // The offset advances even when no connected device or characteristic is found below,
            // so that chunk is not retried. A write refused while the last one is pending is.
            mData.mCount = mData.mCount + length;


            BluetoothLeService.ConnectDevice mConnectDevice = mBluetoothLeService.findConnectedDevice(mAddress);


            if(mConnectDevice!=null && mConnectDevice.mCharacteristic!=null){

                mConnectDevice.mCharacteristic.setValue(chunk);
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd    hh:mm:ss");
                String time = df.format(new Date());
                LogToFile.i(TAG,"蓝牙数据-- 发送："+ byte2hex(chunk)+"  时间："+time);
                // writeCharacteristic returns false when the write cannot be started; rolling
                // mCount back resends the same chunk on the next tick.
                if (!mConnectDevice.mGatt.writeCharacteristic(mConnectDevice.mCharacteristic)) {
                    mData.mCount = mData.mCount - length;
                }


            }
            // Removal happens only after the last chunk has been accepted or was skipped because
            // no device was found.
            if(mData.mCount>=data.length)
            {
                mMsgArray.remove(0);
            }
        }
    }

    /**
     * Each byte is masked to 0..255, padded to two hex digits and prefixed with a space, so {0x0A,
     * (byte)0xFF} gives " 0a ff".
     */
    private static String byte2hex(byte[] bytes){
        String bt="";
        for(int i=0;i < bytes.length;i++){
            String sTemp = Integer.toHexString(0xFF&bytes[i]);
            if(sTemp.length()==1){
                sTemp = "0"+sTemp;
            }
            bt += " "+sTemp;

        }
        return bt;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object.
     * MESSAGE_SEND_DATA queues itself again after every run, so one message started in the
     * constructor keeps the send loop alive.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {


                case MESSAGE_SEND_DATA:

                   sendDataTimer();


                    sendEmptyMessageDelayed(MESSAGE_SEND_DATA, 15);
                    break;

                case MESSAGE_SET_POWER_ON:
                    if(msg.arg1 ==1)
                    {
                        mMyBLE.mBluetoothAdapter.enable();
                    }
                    else{
                        mMyBLE.mBluetoothAdapter.disable();
                    }
                    break;
            }
        }
    };



    /**
     * Order matters here. Without an adapter it returns before creating the lists, the heartbeat
     * timer, the service and the receiver. If the service fails to initialize, the send loop never
     * starts and mMsgArray stays null.
     */
    public MyBluetooth(Context context){
        mMyBLE = this;
        mContext = context;

        mBackData = new ArrayList<byte[]>();

        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            LogToFile.i(TAG, "蓝牙功能出错： mBluetoothAdapter==null");
            return;
        }

        mScanDeviceList = new ArrayList<BLEInfo>();

        if (!mBluetoothAdapter.isEnabled()) {
            btOn = false;
            LogToFile.i(TAG, "请打开蓝牙");
            Toast.makeText(mContext.getApplicationContext(), "请打开蓝牙", Toast.LENGTH_SHORT).show();

        }
        else {
            btOn = true;
            LogToFile.i(TAG, "蓝牙已打开，开始搜索");
            startScan();
        }


        // Ticks every second after a one-second delay and logs every fifth tick. With no service
        // or Bluetooth off it keeps resetting the count. Otherwise, with no heartbeat and no other
        // reset, the 31st tick disconnects, closes every link and scans again.
        mHeartTimer = new Timer();
        mHeartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHeartSecCount ++;
                if(mHeartSecCount%5==0){
                    LogToFile.i(TAG, "心跳检查 isConnecting="+isConnecting+"; bConnected="+bConnected+"; bGetServer="+bGetServer+"; btOn="+btOn);
                }

                if(mBluetoothLeService ==null || !btOn) {
                    mHeartSecCount = 0;
                    return;
                }
                // The heartbeat packet has already zeroed the count in readDataFromBLE; this just
                // skips that tick's check.
                if(bGetHeart){
                    bGetHeart = false;

                    return;
                }


                if(mHeartSecCount>30) {
                    LogToFile.i(TAG, "心跳检查 蓝牙断开，重新搜索......");
                    mHeartSecCount = 0;
                    stopScan();
                    disConnectBLE("");

                    mBluetoothLeService.closeAll();
                    startScan();
                }

            }
        }, 1000,1000);


        mBluetoothLeService = new BluetoothLeService(mContext);
        if (!mBluetoothLeService.initialize()) {
            return;
        }
        // This starts the 15 ms send loop. It runs only when initialize succeeds, and that message
        // is queued before mMsgArray is created.
        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SEND_DATA));

        mMsgArray =new ArrayList<SendDataInfo>();
        mBluetoothLeService.setOnConnectListener(new BluetoothLeService.OnConnectListener() {
            @Override
            public void onConnect(final BluetoothGatt gatt, final boolean connected,final boolean getServer) {
                if (connected&&mConnectTimer!=null) {
                    mConnectTimer.cancel();
                    mConnectTimer = null;
                }

                if (connected&&!getServer) {
                    isConnecting = true;
                    LogToFile.i(TAG, "连接成功 获取服务成功");
                }else{
                    isConnecting = false;
                }


                bConnected = connected;
                bGetServer = getServer;

                mHeartSecCount = 0;
                // Only a link with services is remembered; the address then counts as known in
                // later searches, and the mode returns to search.
                if(bGetServer) {
                    mConnectType = 0;
                    saveConnectedAddress(gatt.getDevice().getAddress(),true);
                }


                javaReadConnectState();


                // A lost link restarts scanning; both flags were just cleared from the callback,
                // so scanLeDevice does not refuse.
                if(!connected)
                {
                    scanLeDevice(true);
                }
            }
        });

        mBluetoothLeService.setOnDataAvailableListener(new BluetoothLeService.OnDataAvailableListener() {
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                LogToFile.e(TAG, "onCharacteristicRead");
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                LogToFile.i(TAG, "onCharWrite " + gatt.getDevice().getName()
                        + " write "
                        + characteristic.getUuid().toString()
                        + " -> "
                        + new String(characteristic.getValue()));

                final byte[] data = characteristic.getValue();
                int count = data.length;
                final char[] mPrintData = new char[count];
                for (int i = 0; i < count; i++) {
                    mPrintData[i] = (char) data[i];
                    LogToFile.i(TAG, "data:" +data[i]+" cData:"+mPrintData[i]);
                }

                readDataFromBLE(characteristic);
            }
        });


        // bRegistered records this registration so onResume does not add a second one.
        mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        bRegistered = true;

    }

    public void startScan(){
        scanLeDevice(true);
    }

    public void stopScan(){
        scanLeDevice(false);
    }


    public boolean isbConnected(){
        return bConnected ;
    }
    public boolean isbGetServer(){
        return bGetServer ;
    }

    public static void setConnectType(int mContType){
        mConnectType = mContType;
        LogToFile.i(TAG, "设置连接类型： "+mConnectType);
    }

    /**
     * 0 means no link, 1 means connected but services not yet obtained, and 2 means connected with
     * services.
     */
    public static int getConnectedState(){
        if (mMyBLE!=null && mMyBLE.bConnected && !mMyBLE.bGetServer) {
            return 1;
        }else  if (mMyBLE!=null && mMyBLE.bConnected && mMyBLE.bGetServer) {
            return 2;
        }else{
            return 0;
        }
    }


    public boolean ispixelBLE(String bleName){
        for (int i=0; i < BLE_DEVICE_NAME.length; i++){
            if(bleName.compareTo(BLE_DEVICE_NAME[i]) == 0){
                return true;
            }
        }
        return false;
    }

    public static native void startConnecting(boolean bConnected);

    public static native void readConnectState(boolean bConnected,boolean bGetServer);

    public static native void readDataCallBack(byte[] mReadData);


    /**
     * Walks advertising structures laid out as length, type and then length-1 data bytes, skipping
     * length+1 bytes per structure. For {5, 9, 'A', 'B', 'C', 'D'} and type 9 it returns the 4
     * bytes ABCD. It returns null when no structure matches or a length byte is zero or negative;
     * bytes are signed, so lengths above 127 read as negative.
     */
    private byte[] adv_report_parse(byte type, byte[] advdata)
    {
        byte[] retdata = null;

        int i = 0;
        while(i + 1 < advdata.length) {
            int fieldLen = advdata[i];
            if (fieldLen <= 0)
                return null;

            byte t = advdata[i + 1];
            if (t == type) {
                if (fieldLen > 0) {
                    fieldLen -= 1;
                }

                retdata = new byte[fieldLen];
                for (int j = 0; j < fieldLen; j++) {
                    retdata[j] = advdata[i + 2 + j];
                }

                break;
            }

            i += fieldLen + 1;
        }

        return retdata;

    }

}
