/*
 * Watches phone call state and forwards it to NotificationHandle for the Bluetooth device.
 * Outgoing-call broadcasts are only logged; any other broadcast subscribes listener to call-state
 * changes through TelephonyManager. On ringing the listener reports the incoming-call package,
 * which isMyNet maps to index 1 and the call frame; on idle or off-hook it sends the hook frame.
 * Nothing is forwarded while NotificationHandle.init has not run.
 */
package org.cocos2dx.cpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneReceiver extends BroadcastReceiver {
    /**
     * Matches entry 1 of NotificationHandle's package list exactly, so getNotification sends the
     * call frame for it.
     */
    private static final String INCALLNET = "com.ecs.incall" ;

    private static final String MISSCALLNET = "com.ecs.missphone" ;

    private MyNotification systemNotify;

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("action" + intent.getAction());

         // intent.getAction() must be non-null here, since equals is called on it.
         if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {

            String number = intent
                    .getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            LogToFile.d("", "call OUT:" + number);
        } else { //如果是来电
             TelephonyManager tManager = (TelephonyManager) context
                     .getSystemService(Context.TELEPHONY_SERVICE);
             tManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

        }


    }
    /**
     * Idle and off-hook both send the 'P' frame directly, while ringing goes through
     * getNotification and so depends on the stored switch for index 1.
     */
    PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            super.onCallStateChanged(state, incomingNumber);
            LogToFile.i("电话状态：", "state=" + state);
            switch (state) {

                case TelephonyManager.CALL_STATE_IDLE: //空闲
                    if( NotificationHandle.mHandle != null)
                    {
                        NotificationHandle.mHandle.sendNotiSpecHook();
                        LogToFile.i("电话状态：", "2拒绝来电");
                    }
                    else
                    {
                        systemNotify = MyNotification.mMyNotification;
                        if( NotificationHandle.mHandle != null)
                            NotificationHandle.mHandle.getNotification(MISSCALLNET, true,"");

                    }


                    break;
                case TelephonyManager.CALL_STATE_RINGING://响铃
                    if( NotificationHandle.mHandle != null)
                        NotificationHandle.mHandle.getNotification(INCALLNET, true,"");
                    else
                    {
                        systemNotify = MyNotification.mMyNotification;
                        if( NotificationHandle.mHandle != null)
                            NotificationHandle.mHandle.getNotification(INCALLNET, true,"");
                    }
                    LogToFile.i("电话状态：", "1CALL_STATE_RINGING: 来电");

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK://接听
                    if( NotificationHandle.mHandle != null)
                    {
                        NotificationHandle.mHandle.sendNotiSpecHook();
                        LogToFile.i("电话状态：", "3摘机状态");
                    }
                    break;
            }
        }
    };
}
