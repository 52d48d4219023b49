/*
 * Relays phone notification events and app settings to a Bluetooth device as short checksummed
 * frames, and keeps those settings in one private SharedPreferences file. init must run first: it
 * publishes the instance in the static mHandle, which the static preference helpers and
 * setOpenByIndex read, and it posts a persistent status-bar notification. getNotification maps a
 * source package to an index with isMyNet, checks the stored switch for that index, and sends an
 * alarm, call or generic frame. Alarm data is stored by setAllAlarmData and sent by
 * sendAlarmDataToBt, and syncTime sends the clock. Every frame starts with 0xaa and a length byte,
 * ends with getCHKSU's checksum, and is dropped when MyBluetooth.getMyBluetooth() is null.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

import org.cocos2dx.bluetoothlegatt.MyBluetooth;
import org.cocos2dx.iShaker.R;

public class NotificationHandle
{
    private static final String TAG = "我的通知 NotificationHandle";


    private static final String PREFS_NAME = "AndroidPrefsFile";  // 数据保存文件在本地的名字定义

    /**
     * Static handle set by init; while it is null, getIntegerForKey returns 0 and the other
     * preference helpers fall back to AppActivity.mAppActivity.
     */
    public static	NotificationHandle mHandle = null;
    private int	sendMaxLen = 60;
    /**
     * ALARM_NUMBER holds the alarm count; the other four are prefixes joined with an entry index,
     * so ALARM_HOUR with index 3 gives the key "ECS_HOUR3".
     */
    public String ALARM_NUMBER = "ECS_ALARM";
    public String ALARM_HOUR = "ECS_HOUR";
    public String ALARM_MIN = "ECS_MIN";
    public String ALARM_REPEAT = "ECS_REPEAT";
    public String ALARM_RVALID = "ECS_RVALID";

    private Context mContext = null;
    /**
     * Source packages in index order; the index isMyNet finds selects both the stored switch (keys
     * "0" to "12") and the frame sent, with index 0 sending the alarm frame and index 1 the call
     * frame.
     */
    private String[] mNets =
            {
                    "com.ecs.alarm",
                    "com.ecs.incall",
                    "com.android.mms",
                    "com.android.email",
                    "com.whatsapp",
                    "com.facebook",
                    "com.line",
                    "com.twitter",
                    "com.skype",
                    "com.tencent.mm",
                    "com.tencent.mobileqq",
                    "com.instagram.android",
                    "com.snapchat.android"

            };
    /**
     * Must run before any code that reads mHandle; each call also posts the ongoing notification
     * again.
     */
    void init(Context m)
    {
        mHandle = this;
        mContext = m;
        createNotification(m);

    }


    /**
     * Returns the first matching index in mNets, or -1. Entries 4 to 10 match by prefix, so
     * "com.whatsapp.w4b" is cut to "com.whatsapp" and gives 4, and a name shorter than the entry
     * skips that entry. Other entries need an exact match, except that entry 2 also accepts
     * "com.android.mms.service" and one other messaging package name.
     */
    int isMyNet(String net,String content)
    {
        LogToFile.e(TAG, "net:" + net);
        int chk = -1;// isMyNet
        int i = 0;
        int max = mNets.length;
        for(i=0; i<max; i++)
        {
            String compNet = net;


            // 索引4到10只比较包名前缀
            if((i <4) || (i >10))
            { }
            else
            {
                if(net.length() >= mNets[i].length())
                {
                    compNet = net.substring(0, mNets[i].length());

                }
                else
                    continue;
            }
            LogToFile.e(TAG, "compNet:" + compNet);
            if((mNets[i].compareTo("com.android.mms") == 0)&& ((compNet.compareTo("com.android.mms.service") == 0) || (compNet.compareTo("com.samsung.android.messaging") == 0)))
            {
                LogToFile.e(TAG,"彩信:"+ i +" true: "+ net +net);
                chk = i;
                break;
            }

            if(compNet.compareTo(mNets[i]) == 0)
            {
                LogToFile.e(TAG,"isMyNet:"+ i +" true: "+ net+ net);
                if((i ==10) || (i== 9))
                {
                    LogToFile.e(TAG,"获得空QQ消息"+ content);
                }

                chk = i;
                break;
            }

        }

        // i reaches max only when the loop ends without a break, i.e. with no match.
        if(i>=max)
            LogToFile.e(TAG,"isMyNet false: "+ net);


        return chk;
    }
    /**
     * Sends the stop frame when bNeedSend is false. Otherwise it forwards only a recognised
     * package whose stored switch reads 0, which includes a switch never written, since
     * getOpenByIndex defaults to 0. isMyNet is evaluated again at each use, so one event logs its
     * matching several times.
     */
    void getNotification(String net,boolean bNeedSend,String content)
    {


        if(bNeedSend == false)
        {
            sendNotiStop();
            return;
        }

        LogToFile.e(TAG,"获得App里的通知消息");
        if(isMyNet(net,content) == -1)
            return;
        // Reads all 16 switches, although isMyNet yields at most index 12.
        int[] open = new int[16];
        int i = 0;
        for(i=0; i<16; i++)
            open[i] = getOpenByIndex(i);

        LogToFile.i(TAG,net);
        if(open[isMyNet(net,content)] == 0)
        {
            if(isMyNet(net,content) == 0)
                sendNotiSpecALarm();
            else if(isMyNet(net,content) == 1)
                sendNotiSpecCall();
            else
                sendNotiSpecOthers();
        }
    }
    /**
     * Stores 1 or 0 under the index as key. Only a change to index 0 pushes all 16 switches to the
     * device, and that path dereferences mHandle, so init must have run.
     */
    public static void setOpenByIndex(int index,boolean on)
    {
        int	value = on?1:0;
        setIntegerForKey(String.valueOf(index),value);
        if(index == 0)
        {
            int[] open = new int[16];
            int i = 0;

            for(i=0; i<16; i++)
                open[i] = mHandle.getOpenByIndex(i);
            mHandle.sendNotificationToBT(open);
        }
    }
    /**
     * -1 passes through as -1 so that no key is read for it; otherwise returns the stored value,
     * or 0 when absent.
     */
    int getOpenByIndex(int i)
    {
        int ret = -1;
        if(i!= -1)
            ret = getIntegerForKey(String.valueOf(i),0);
        return ret;
    }

    /**
     * Maps one upper-case hex digit to 0..15; any other char gives indexOf's -1 as a byte.
     */
    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
    // 十六进制字符串 转 byte 数组
    public static byte[] hexStringToBytes(String hexString) {
        // Null or empty input gives null rather than an empty array.
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        // Two hex digits per byte, high digit first: "1A2B" becomes {0x1A, 0x2B}.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }
    // 转换十六进制  字节 数组
    public static byte[] intToBytes(int value) {
        // Integer.toHexString drops leading zeros, so 255 gives "ff" and the single byte 0xFF,
        // while 0x1A2B gives two bytes.
        return hexStringToBytes(Integer.toHexString(value));
    }



    /*根据16个开关项发送通知设置，数据帧结构：
    字节1	0xaa		命令帧标识
    字节2	4			长度
    字节3	0x39(固定)	固定命令
    字节4	开关0-7，高位在前
    字节5	开关8-15，高位在前
    字节6	校验和*/

    void sendNotificationToBT(int[] open)
    {
        byte data[] = null;
        data = new byte[6];

        data[0] = (byte)0xaa;
        data[1] = (byte)4;
        data[2] = (byte)0x39;

        int i=0;

        // Switch i goes to bit 7-i of its byte, so open[0]=1 and open[3]=1 give data[3]=0x90; the
        // values are expected to be 0 or 1, since larger ones would spill into neighbouring bits.
        for(i=0; i<8; i++)
            data[3] |= (byte)(open[i]<<(7-i));

        for(i=0; i<8; i++)
            data[4] |= (byte)(open[i+8]<<(7-i));

        data[5] = (byte)getCHKSU(data);
        // When no Bluetooth object exists, the frame is built but not sent, without any error.
        if(MyBluetooth.getMyBluetooth() != null)
            ((MyBluetooth) MyBluetooth.getMyBluetooth()).sendData(data,0);
    }


    /**
     * Four-byte frame: 0xaa, length 2, command 'A', checksum; the length byte counts every byte
     * after itself.
     */
    void sendNotiSpecCall()
    {

        LogToFile.e(TAG,"发送通知信息给蓝牙 sendNotiSpecCall");
        byte data[] = null;
        data = new byte[4];

        data[0] = (byte)0xaa;
        data[1] = (byte)2;
        data[2] = (byte)'A';
        // 'A' is 65, so the sum is 2+65=67 and the checksum is 256-67=189 (0xBD).
        data[3] = (byte)getCHKSU(data);
        if(MyBluetooth.getMyBluetooth() != null)
            ((MyBluetooth) MyBluetooth.getMyBluetooth()).sendData(data,0);
    }
    /**
     * Same frame as sendNotiSpecCall with command 'B'.
     */
    void sendNotiSpecOthers()
    {

        LogToFile.e(TAG,"发送通知信息给蓝牙 sendNotiSpecOthers");
        byte data[] = null;
        data = new byte[4];

        data[0] = (byte)0xaa;
        data[1] = (byte)2;
        data[2] = (byte)'B';
        data[3] = (byte)getCHKSU(data);
        if(MyBluetooth.getMyBluetooth() != null)
            ((MyBluetooth) MyBluetooth.getMyBluetooth()).sendData(data,0);
    }
    /**
     * Builds the same 'B' frame as sendNotiSpecOthers.
     */
    void sendNotiSpecALarm()
    {

        LogToFile.e(TAG,"发送通知信息给蓝牙 sendNotiSpecALarm");
        byte data[] = null;
        data = new byte[4];

        data[0] = (byte)0xaa;
        data[1] = (byte)2;
        data[2] = (byte)'B';
        data[3] = (byte)getCHKSU(data);
        if(MyBluetooth.getMyBluetooth() != null)
            ((MyBluetooth) MyBluetooth.getMyBluetooth()).sendData(data,0);
    }
    /**
     * Command 'P'; PhoneReceiver sends it when a call goes idle or off hook.
     */
    void sendNotiSpecHook()
    {
        byte data[] = null;
        data = new byte[4];

        data[0] = (byte)0xaa;
        data[1] = (byte)2;
        data[2] = (byte)'P';
        data[3] = (byte)getCHKSU(data);
        if(MyBluetooth.getMyBluetooth() != null)
            ((MyBluetooth) MyBluetooth.getMyBluetooth()).sendData(data,0);
        LogToFile.i(TAG,"sendNotiSpecHook");
    }
    /**
     * Command 'Q'; getNotification sends it when bNeedSend is false.
     */
    void sendNotiStop()
    {
        byte data[] = null;
        data = new byte[4];

        data[0] = (byte)0xaa;
        data[1] = (byte)2;
        data[2] = (byte)'Q';
        data[3] = (byte)getCHKSU(data);
        if(MyBluetooth.getMyBluetooth() != null)
            ((MyBluetooth) MyBluetooth.getMyBluetooth()).sendData(data,0);
        LogToFile.i(TAG,"sendNotiStop");
    }

    // 校验和：首尾字节之外的数据求和取补
    static char getCHKSU(byte[] data)
    {
        int i = 1;
        int sum = 0;
        // Skips byte 0 and the last byte, which receives the result, so bytes 1..n-2 plus the
        // checksum sum to 0 mod 256. For sendNotiStop: 2 + 'Q' (81) = 83, and (256-83)&0xff = 173.
        for(i=1; i<(data.length-1); i++)
            sum += data[i];
        // The bytes are summed as signed values, but reducing with & 0xff gives the same result as
        // unsigned bytes would; a sum of exactly 256 gives 0.
        return  (char) (((256 - sum)) & 0x000000ff);
    }




    /**
     * Returns 0, not defaultValue, when init has not run. A value stored under another type makes
     * getInt throw, and the catch converts String, Float or Boolean values instead; any other type
     * gives 0.
     */
    public static int getIntegerForKey(String key,int defaultValue )
    {
        if(mHandle == null)
            return 0;
        SharedPreferences settings  = mHandle.mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try
        {
            return settings.getInt(key, defaultValue);
        }
        catch (Exception  e)
        {
            e.printStackTrace();
            Object obj = settings.getAll().get(key);
            if(obj instanceof String)
                return Integer.parseInt(((String) obj));
            if(obj instanceof Float)
                return ((Float) obj).intValue();
            if(obj instanceof Boolean)
                return ((Boolean) obj)? 1:0;

            return 0;
        }

    }


    /**
     * Writes to the same file whichever Context is used, and does nothing when neither is
     * available; commit writes synchronously before returning.
     */
    public static void setIntegerForKey(String key, int value)   // 写整数值  key 为读取键 ,value为值
    {
        SharedPreferences settings = null;
        if(mHandle == null)
        {
            if(AppActivity.mAppActivity == null)
            {
                return ;
            }
            settings = AppActivity.mAppActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        else
        {
            settings = mHandle.mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        // We need an Editor object to make preference changes.
        SharedPreferences.Editor editor = settings.edit();				// 取得编辑权
        // Set the value	// 设置新值
        editor.putInt(key,value);
        // Commit the edits!
        editor.commit();								// 保存到文件
    }



    /**
     * Returns "" rather than defaultValue when no Context is available; a value stored under
     * another type is returned through its toString.
     */
    public static String getStringForKey(String key, String defaultValue)   // 读字符串  key 为读取键 ,defaultValue default value
    {
        SharedPreferences settings = null;
        if(mHandle == null)
        {
            if(AppActivity.mAppActivity == null)
            {
                return "";
            }
            settings = AppActivity.mAppActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        else
        {
            settings = mHandle.mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        try
        {
            return settings.getString(key, defaultValue);
        }
        catch (Exception  e)
        {
            e.printStackTrace();
            Object obj = settings.getAll().get(key);

            return obj.toString();
        }
    }


    /**
     * Uses the same Context fallback as setIntegerForKey.
     */
    public static void setStringForKey(String key, String value)   // 写字符串  key 为写入键 ,value 为值
    {
        SharedPreferences settings = null;
        if(mHandle == null)
        {
            if(AppActivity.mAppActivity == null)
            {
                return ;
            }
            settings = AppActivity.mAppActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        else
        {
            settings = mHandle.mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        // We need an Editor object to make preference changes.
        SharedPreferences.Editor editor = settings.edit();				// 取得编辑权
        // Set the value	// 设置新值
        editor.putString(key,value);

        // Commit the edits!
        editor.commit();								// 保存到文件
    }

    /**
     * Writes the count, then the hour, minute and valid flag for each index of hour, so min and
     * valid need at least hour's length. repeat is written by its own length, and
     * sendAlarmDataToBt reads it as 8 flags per alarm, so alarm k's flags are expected at entries
     * 8k to 8k+7.
     */
    public void setAllAlarmData(int num,int[] hour,int[] min,int[] repeat,int[] valid)

    {
        setIntegerForKey(ALARM_NUMBER,num);
        LogToFile.e(TAG,"set alarm num" + num);
        int i = 0;
        for(i=0; i<hour.length; i++)
        {
            String  tempHour = ALARM_HOUR;
            String  tempMin = ALARM_MIN;
            String  tempValid = ALARM_RVALID;
            tempHour += Integer.toString(i);
            tempMin += Integer.toString(i);
            tempValid += Integer.toString(i);

            setIntegerForKey(tempHour,hour[i]);
            setIntegerForKey(tempMin,min[i]);
            setIntegerForKey(tempValid,valid[i]);
        }
        for(i=0; i<repeat.length; i++)
        {
            String  tempRepeat = ALARM_REPEAT;
            tempRepeat += Integer.toString(i);
            setIntegerForKey(tempRepeat,repeat[i]);
        }
    }

    public static Object getInstance()
    {
        return mHandle;
    }


    /**
     * Rebuilds the alarm frame from preferences: 0xaa, length, '@', three bytes per alarm (hour,
     * minute, repeat bits), one byte of valid bits, then the checksum. Two alarms give 5+2*3=11
     * bytes with length byte 9. The stored count must stay within 0..8, the size of the arrays
     * read here.
     */
    public void sendAlarmDataToBt()
    {
        int	allNum = getIntegerForKey(ALARM_NUMBER,0);
        LogToFile.e("","get alarm num" + allNum);
        int[]	hour = new int[8];
        int[]	min = new int[8];
        int[]	repeat = new int[8*8];
        int[]	valid = new int[8];
        int i = 0;
        for(i=0; i<8; i++)
        {
            String  tempHour = ALARM_HOUR;
            String  tempMin = ALARM_MIN;
            String  tempValid = ALARM_RVALID;
            tempHour += Integer.toString(i);
            tempMin += Integer.toString(i);
            tempValid += Integer.toString(i);
            hour[i] = getIntegerForKey(tempHour,0);
            min[i] = getIntegerForKey(tempMin,0);
            valid[i] = getIntegerForKey(tempValid,0);
        }
        for(i=0; i<8*8; i++)
        {
            String  tempRepeat = ALARM_REPEAT;
            tempRepeat += Integer.toString(i);
            repeat[i] = getIntegerForKey(tempRepeat,0);
        }

        // 每条闹钟3字节：小时、分钟、循环位
        int totalLen = 5 + allNum * 3;
        byte[] data = new byte[totalLen];
        data[0] = (byte)0xaa;
        data[1] = (byte)(totalLen-2);
        data[2] = (byte)'@';

        int daAd = 0;
        // Copies the first allNum*8 repeat flags in order, so newRepeat equals repeat over that
        // range.
        int[]	newRepeat = new int[8*8];
        for(i=0; i<allNum*8; i++)
        {
            newRepeat[daAd] = repeat[i];
            daAd++;
        }

        for(i=0; i<allNum; i++)
        {
            int addr = i * 3;
            data[3+addr] = (byte)(hour[i]);
            data[3+addr+1] = (byte)min[i];


            int j = 0;
            // Repeat flag j sets bit j, low bit first, unlike the switch frame, which fills from
            // bit 7: flags 0 and 2 give 0x05.
            for(j = 0; j<8; j++)
            {
                data[3+addr+2] |= (byte)(newRepeat[i*8+j]<<j);
            }

        }


        // Valid flag i sets bit i of the byte at totalLen-2, which follows the last alarm's repeat
        // byte; with no alarms this byte is data[3].
        for(i=0; i<8; i++)// ==  valid
        {
            data[totalLen-2] |= (byte)(valid[i]<<i);
        }

        data[totalLen-1] = (byte)getCHKSU(data);

        for(i=0; i<totalLen; i++)
        {
            LogToFile.e(TAG,"send data["+i+"]" + data[i]);
        }


        if(MyBluetooth.getMyBluetooth() != null)
            ((MyBluetooth) MyBluetooth.getMyBluetooth()).sendData(data,0);

    }


    /**
     * Ten-byte frame with command '8' carrying the year minus 2000, the month moved from
     * Calendar's 0-based value to 1-based, the day, the 24-hour hour, the minute and the second,
     * all in the default time zone.
     */
    public void syncTime()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        LogToFile.e(TAG,"syncTime"+year+month+day+hour+minute+second );
        byte[] data = new byte[10];
        data[0]  = (byte)0xaa;
        data[1] = (byte)8;
        data[2] = (byte)'8';
        data[3] = (byte)(year - 2000);
        data[4] = (byte)(month+1);
        data[5] = (byte)day;
        data[6] = (byte)hour;
        data[7] = (byte)minute;
        data[8] = (byte)second;
        data[9] = (byte)getCHKSU(data);

        if(MyBluetooth.getMyBluetooth() != null)
            ((MyBluetooth) MyBluetooth.getMyBluetooth()).sendData(data,0);
    }
    /**
     * Returns at once while AppActivity.mAppActivity exists, leaving the sending to the native
     * side as the log states; otherwise it sends the time frame three times and then the alarm
     * frame.
     */
    public void sendDataFromAndroid()
    {
        if(AppActivity.mAppActivity != null)
        {
            LogToFile.e(TAG,"通过C++发送闹钟数据");
            return ;
        }
        LogToFile.e(TAG,"通过java发送闹钟数据");
        syncTime();
        syncTime();
        syncTime();
        sendAlarmDataToBt();
    }

    /**
     * Posts notification id 1 marked ongoing and no-clear, and tapping it opens AppActivity;
     * posting again with the same id replaces it. On API 26 and later a high-importance channel is
     * created and set first, since notifications without a channel are not shown there.
     */
    private void createNotification(Context context) {
        Notification.Builder notification;
        PendingIntent contentIntent;
        Notification.BigTextStyle bigTextStyle;
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notification = new Notification.Builder(context);

        Intent intent = new Intent(context, AppActivity.class);
        contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        bigTextStyle = new Notification.BigTextStyle();
        bigTextStyle.bigText("Open App");
        bigTextStyle.setBigContentTitle("Alarm Clock");
        bigTextStyle.setSummaryText("Acme Wake Pad");
        notification.setContentIntent(contentIntent);
        // android图标、android提示框标题、通知文字等
        notification.setSmallIcon(R.mipmap.ic_launcher);
        notification.setContentTitle("Alarm Clock");          //下拉时候显示的内容
        notification.setContentText("Acme Wake Pad");
        notification.setPriority(Notification.PRIORITY_MAX);
        notification.setStyle(bigTextStyle);
        notification.setAutoCancel(false);


        String channelId = "com.sereonic.superbedshakerapp";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            channel = new NotificationChannel(channelId, "AcmeWakePad", NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mgr.createNotificationChannel(channel);
            notification.setChannelId(channelId);
        }
        Notification notify1 = notification.build();
        notify1.flags |=  Notification.FLAG_ONGOING_EVENT;
        notify1.flags |=  Notification.FLAG_NO_CLEAR;
        mgr.notify(1, notify1);
    }
}
