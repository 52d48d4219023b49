package org.cocos2dx.bluetoothlegatt;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.cpp.LogToFile;

/**
 * 1、getSystemService获取BluetoothManager
 * 2、BluetoothAdapter = BluetoothManager.getAdapter(); 获取 BluetoothAdapter对象
 * 3、通过 BluetoothGattCallback 处理不同回调事件
 * 4、通过 BluetoothGatt.getServices() 获取 服务列表,
 * 5、BluetoothGattService.getCharacteristics(); 获取特定服务的特征列表
 * 6、监听设置接收通知的特征
 * BluetoothGatt.setCharacteristicNotification(characteristic, enabled) //开启接收通知 并监听特征的变化
 */

public class BluetoothLeService extends Service {
	
	private final static String TAG = "我的通知 " + BluetoothLeService.class.getSimpleName();

	public static String UUID_HEART_RATE_MEASUREMENT = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";

	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	public static final String UUID_WRITE_KEY="6e400002-b5a3-f393-e0a9-e50e24dcca9e";
	public static final String UUID_READ_KEY="6e400003-b5a3-f393-e0a9-e50e24dcca9e";

	private final static int STATE_DISCONNECTED = 0;
	private final static int STATE_CONNECTING = 1;
	private final static int STATE_CONNECTED = 2;

	public static class ConnectDevice {
		// Bluetooth objects
		public String mName = null;
		public String mAddress = null;
		public BluetoothGatt mGatt = null;//返回的连接对象
		public BluetoothGattCharacteristic mCharacteristic = null;//用来写数据的特征
		public boolean isNoResponse = false;//mCharacteristic属性是否是没有响应
		public int connectState = STATE_DISCONNECTED;//当前连接状态

		public ConnectDevice() { }

		/**
		 * Name and address come from the device behind the given GATT.
		 */
		public ConnectDevice(BluetoothGatt gatt) {
			mGatt = gatt;
			mName = gatt.getDevice().getName();
			mAddress = mGatt.getDevice().getAddress();
		}
	};
	private BluetoothAdapter mBluetoothAdapter;//本地蓝牙适配器，代表本地设备的蓝牙适配器，（其实就是蓝牙信号来源）
	private BluetoothManager mBluetoothManager;
	// Copy on write, so that the timer and the GATT callbacks can walk it while the other changes it.
	public CopyOnWriteArrayList<ConnectDevice> mHaveConnectDevices = new CopyOnWriteArrayList<ConnectDevice>();

	private int mGetServiceCount = 0;
	private Timer mGetServerTimer = null;//获取服务定时器，起定时检测获取服务的作用

	public interface OnConnectListener
	{
		void onConnect(BluetoothGatt gatt,boolean success,boolean readyToWriteRead);
	}
	/**
	 * success is false on any failure or disconnect. readyToWriteRead is true only once the write
	 * characteristic is set.
	 */
	private OnConnectListener mOnConnectListener = null;//连接建立成功后，mCharacteristic不为空表示准备好读写数据了
	public void setOnConnectListener(OnConnectListener l)
	{
		mOnConnectListener = l;
	}


	public interface OnDataAvailableListener
	{
		public abstract void onCharacteristicRead(BluetoothGatt gatt,
												  BluetoothGattCharacteristic characteristic,
												  int status);
		public abstract void onCharacteristicWrite(BluetoothGatt gatt,
												   BluetoothGattCharacteristic characteristic);
	};
	private OnDataAvailableListener mOnDataAvailableListener = null;
	public void setOnDataAvailableListener(OnDataAvailableListener l)
	{
		mOnDataAvailableListener = l;
	}

	// Implements callback methods for GATT events that the app cares about.  For example,
// connection change and services discovered.
//对于 BluetoothGattCallback，通过 Override 已下方法来处理一些不同发生回调事件

	/**
	 * connectGatt(this, false, mGattCallback);绑上后收到的第一个回调
	 * 这是连接从机里的函数会收到，
	 */
	private final BluetoothGattCallback mGattCallback =
			new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
			// Only newState decides the branch and status is not checked. The connecting and
			// disconnecting states fall through with no action.
			if (newState == BluetoothProfile.STATE_CONNECTED) {//连接成功后
				LogToFile.i(TAG, "连接成功 -> 请求服务");
				gatt.discoverServices();//请求服务，回调onServicesDiscovered（）

				if (mGetServerTimer != null) {
					mGetServerTimer.cancel();
					mGetServerTimer = null;
				}
				final String uuid = gatt.getDevice().getAddress();
				mGetServiceCount = 0;
				// One timer is shared by the whole service. A new connection cancels the polling
				// of any device connected earlier and resets the count to zero.
				mGetServerTimer = new Timer();
				// The task stops its own timer: a callback may have cleared the shared field meanwhile.
				final Timer timer = mGetServerTimer;
				// 每秒检查一次是否已获取到写特征，未获取则再次请求服务，10次后断开
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						mGetServiceCount++;

						ConnectDevice connectDevice = findConnectedDevice(uuid);
						// The device left the connected list before its characteristic was found,
						// so every device is disconnected and the listener gets a failure.
						if(connectDevice == null){
							timer.cancel();
							mGetServerTimer = null;
							disconnect("");

							if(mOnConnectListener != null)
							{
								mOnConnectListener.onConnect(gatt,false,false);
							}
						}
						else if(connectDevice.mCharacteristic == null){
							LogToFile.i(TAG,"连接状态改变 再次请求服务");

							gatt.discoverServices();
							if(mGetServiceCount >= 10){
								LogToFile.i(TAG,"连接状态改变 10内都没有收到服务，断开连接，重新搜索");
								disconnect("");

								if(mOnConnectListener != null)
								{
									mOnConnectListener.onConnect(gatt,false,false);
								}
								timer.cancel();
								mGetServerTimer = null;
							}
						}
						else {
							timer.cancel();
							mGetServerTimer = null;
						}
						gatt.discoverServices();
					}
				};
				// First check after 1000 ms, then every 1000 ms. The tenth tick, about 10 s after
				// connecting, gives up.
				mGetServerTimer.schedule(task, 1000, 1000);

				ConnectDevice cDev = findDevice(gatt.getDevice().getAddress());
				if (cDev == null) {
					cDev = new ConnectDevice(gatt);
					cDev.connectState = STATE_CONNECTED;
					mHaveConnectDevices.add(cDev);
				} else {
					// The same BluetoothGatt object keeps the existing entry, now connected. A different
					// one closes the old entry and replaces it, so each address keeps one entry.
					if (cDev.mGatt == gatt) {
						cDev.connectState = STATE_CONNECTED;
						LogToFile.i(TAG, "same GATT server.");
					} else {
						LogToFile.i(TAG, "defirent GATT server.");
						closeDevice(gatt.getDevice().getAddress());
						cDev = new ConnectDevice(gatt);
						cDev.connectState = STATE_CONNECTED;
						mHaveConnectDevices.add(cDev);
					}
				}
			}
			else if(newState == BluetoothProfile.STATE_DISCONNECTED){//断开连接的回调
				if (mGetServerTimer != null) {
					mGetServerTimer.cancel();
					mGetServerTimer = null;
				}
				LogToFile.i(TAG, "连接状态改变 断开连接 Disconnected from GATT server.");
				// The listener hears of the disconnect before the entry is closed and removed.
				if(mOnConnectListener != null)
				{
					mOnConnectListener.onConnect(gatt,false,false);
				}
				closeDevice(gatt.getDevice().getAddress());
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd    hh:mm:ss");
			String curDate = sdf.format(new Date());

			LogToFile.w(TAG, "连接状态改变 获取服务 statuse: " + status + "; 时间：" + curDate);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> s = gatt.getServices();
				// With no service list, no entry is created or updated, and the polling timer
				// keeps retrying.
				if(s == null){
					return;
				}

				ConnectDevice cDev = findDevice(gatt.getDevice().getAddress());
				if (cDev != null)//找到了
				{
					if (cDev.mGatt == gatt) {
						cDev.connectState = STATE_CONNECTED;
						LogToFile.i(TAG, "same");
					} else {
						LogToFile.i(TAG, "difrent");
						closeDevice(gatt.getDevice().getAddress());
						cDev = new ConnectDevice(gatt);
						cDev.connectState = STATE_CONNECTED;
						mHaveConnectDevices.add(cDev);
					}
				} else //没找到
				{
					cDev = new ConnectDevice(gatt);
					cDev.connectState = STATE_CONNECTED;
					mHaveConnectDevices.add(cDev);
				}
				// Each characteristic is matched by UUID, ignoring case. The write key and the
				// read key are handled separately.
				Iterator<BluetoothGattService> iteratorSer = s.iterator();

				while (iteratorSer.hasNext()) {
					Iterator<BluetoothGattCharacteristic> iteratorchar = iteratorSer.next().getCharacteristics().iterator();
					while (iteratorchar.hasNext()) {
						BluetoothGattCharacteristic ca = iteratorchar.next();
						String uuid = ca.getUuid().toString();
						LogToFile.i(TAG, "uuid: " + ca.getUuid().toString());
						LogToFile.i(TAG, "THE PROPERTY: " + ca.getProperties());
						if (uuid.equalsIgnoreCase(UUID_WRITE_KEY)) {//发送指令的特征
							LogToFile.i(TAG, "连接状态改变 获取服务 WRITE");
							int charaProp = ca.getProperties();
							// Write without response wins when both write flags are set. If
							// neither flag is set, isNoResponse keeps its earlier value.
							if((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
							{
								cDev.isNoResponse = true;
							}
							else if((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
							{
								cDev.isNoResponse = false;
							}

							cDev.mCharacteristic = ca;

							// The reply arrives in onCharacteristicRead and reaches the listener
							// only on GATT_SUCCESS.
							gatt.readCharacteristic(ca);//第一次打开才需要自己触发一下、

							// Finding the write characteristic ends the polling, and the listener
							// is told the link is ready for reads and writes.
							if (mGetServerTimer != null) {
								mGetServerTimer.cancel();
								mGetServerTimer = null;
							}

							if(mOnConnectListener != null)
							{
								mOnConnectListener.onConnect(gatt,true,true);
							}
						} else if (uuid.equalsIgnoreCase(UUID_READ_KEY)) {//接收指令的特征
							LogToFile.i(TAG, "连接状态改变 获取服务 READ");
							setCharacteristicNotification(gatt, ca, true);
							//当发现ServicesDiscovered后，setCharacteristicNotification，
							// 这里的gatt是表示远程设备，ca是表示远程服务的属性，
							// 特征变化时会触发onCharacteristicChanged回调函数，
							// 然后在BluetoothGattCallback中的onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic)
							// 回调函数里面处理业务逻辑。
						}
					}
				}
			}
		}

		public void setCharacteristicNotification(BluetoothGatt mBluetoothGatt,BluetoothGattCharacteristic characteristic,
													boolean enabled)
		{
			if (mBluetoothAdapter == null || mBluetoothGatt == null) {
				LogToFile.w(TAG, "BluetoothAdapter not initialized");
				return ;
			}
			// Descriptors are written only if local notification was enabled. Every descriptor of
			// the characteristic gets ENABLE_NOTIFICATION_VALUE, not only the client configuration
			// one.
			if (mBluetoothGatt.setCharacteristicNotification(characteristic, enabled))
			{
				List<BluetoothGattDescriptor> lstD = characteristic.getDescriptors();
				if(lstD != null && lstD.size() > 0){
					for( BluetoothGattDescriptor dc : lstD){
						dc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						mBluetoothGatt.writeDescriptor(dc);
					}
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic,
										 int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if(mOnDataAvailableListener != null)
					mOnDataAvailableListener.onCharacteristicRead(gatt,characteristic,status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
											BluetoothGattCharacteristic characteristic) {
			// Notifications from the device reach the listener through its onCharacteristicWrite
			// method.
			if(mOnDataAvailableListener != null)
				mOnDataAvailableListener.onCharacteristicWrite(gatt,characteristic);
		}
	};



	private Context mContext;
	public BluetoothLeService(Context context){
		mContext = context;
		LogToFile.i(TAG, "start ble service!!");
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Class used for the client Binder.
	 */
	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// After using a given device, you should make sure that BluetoothGatt.close() is called
		// such that resources are cleaned up properly.
		closeAll();
		return super.onUnbind(intent);
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// Get a reference to BluetoothAdapter through BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				LogToFile.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		// The manager is cached after the first success, but the adapter is fetched again on every
		// call.
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			LogToFile.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address The device address of the destination device.address为设备地址
	 * @return Return true if the connection is initiated successfully. The connection result
	 *         is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			LogToFile.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		ConnectDevice cDev = findDevice(address);
		// An address already connected starts no second connection and returns true. The listener
		// is called only if the write characteristic is known. A pending one reconnects its GATT.
		if (cDev != null && cDev.mGatt != null) {
			if(cDev.connectState == STATE_CONNECTED){
				if(mOnConnectListener != null && cDev.mCharacteristic != null)
				{
					mOnConnectListener.onConnect(cDev.mGatt,true,true);
				}
			}else{
				LogToFile.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
				cDev.connectState = STATE_CONNECTING;
				cDev.mGatt.connect();
			}

			return true;
		}

		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);//根据地址返回设备
		if (device == null) {
			LogToFile.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the autoConnect
		// parameter to false.

		if (cDev == null) {//若没找到就new一个
			cDev = new ConnectDevice();
			cDev.mName = device.getName();
			cDev.mAddress = address;
			// autoConnect is false, so this is a direct connection attempt. The entry stays in
			// STATE_CONNECTING until a callback marks it connected.
			cDev.mGatt = device.connectGatt(this, false, mGattCallback);
			cDev.connectState = STATE_CONNECTING;
			mHaveConnectDevices.add(cDev);
		} else {
			cDev.mGatt = device.connectGatt(this, false, mGattCallback);
			cDev.connectState = STATE_CONNECTING;
		}
		return true;
	}


	public void disconnect(String address) {
		//Disconnects an existing connection or cancel a pending connection
		for (ConnectDevice cDev : mHaveConnectDevices) {
			// An empty address disconnects every entry in the list, not one device. Closing is
			// left to the STATE_DISCONNECTED callback.
			if (address.length() == 0 || cDev.mAddress.compareTo(address) == 0) {
				if (cDev.mGatt == null) {
					LogToFile.e("disconnect err", "cDev.mGatt == null");
					continue;
				}
				cDev.mGatt.disconnect();
			}
		}
	}




	public void closeDevice(String address)
	{
		// An entry still connecting is closed and removed too. A found entry is removed even when it
		// has no GATT.
		ConnectDevice cDev = findDevice(address);
		if(cDev != null) {
			// Name and address are cleared before close so the stale entry cannot match a later
			// lookup.
			if (cDev.mGatt != null) {			//参照id，释放默认的属性，不然会一直用原来的
				cDev.mName = null;
				cDev.mAddress = null;

				cDev.mGatt.close();
				cDev.mGatt = null;
				cDev.mCharacteristic = null;
			}
			mHaveConnectDevices.remove(cDev);
		}
	}

	public void closeAll() {
		for(ConnectDevice cDev:mHaveConnectDevices)
		{
			if (cDev.mGatt != null) {
				//Close the Bluetooth connection参照id，释放默认的属性，不然会一直用原来的
				cDev.mName = null;
				cDev.mAddress = null;

				cDev.mGatt.close();
				cDev.mGatt = null;
				cDev.mCharacteristic = null;
			}
		}
		// The list is emptied after every GATT is closed, including entries that were never
		// connected.
		mHaveConnectDevices.clear();
	}


	public ConnectDevice findConnectedDevice(String address)
	{
			for (ConnectDevice cDev : mHaveConnectDevices)
			{
				// Only entries in STATE_CONNECTED are returned, and an empty address matches the
				// first connected entry of any address. Entries still in STATE_CONNECTING are
				// never returned; findDevice finds them. A null address throws on length().
				if (address.length() == 0 || cDev.mAddress.compareTo(address) == 0) {
					if(cDev.connectState == STATE_CONNECTED){
						return cDev;
					}
				}
		    }

		return null;
	}

	/**
	 * Returns the entry of the address in any state, or null if none.
	 */
	private ConnectDevice findDevice(String address)
	{
		for (ConnectDevice cDev : mHaveConnectDevices)
		{
			if (address.equals(cDev.mAddress)) {
				return cDev;
			}
		}
		return null;
	}

	/**
	 * Returns the first connected entry in insertion order, or null if none.
	 */
	public ConnectDevice getConnectedDevice(){
		for (ConnectDevice cDev : mHaveConnectDevices)
		{
			if(cDev.connectState == STATE_CONNECTED){
				return cDev;
			}
		}
		return null;
	}
}
