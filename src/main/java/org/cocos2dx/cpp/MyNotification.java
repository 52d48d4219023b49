/*
 * Listens for accessibility events and passes each notification-state change, as its package name
 * and joined text, to the shared NotificationHandle.
 */
package org.cocos2dx.cpp;

import android.accessibilityservice.AccessibilityService;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service that R.xml.access configures: hands each posted notification's package
 * and text to NotificationHandle.
 */
public class MyNotification extends AccessibilityService {
    public static MyNotification mMyNotification = null;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // The running service is kept in a static field once the system binds it.
        mMyNotification = this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            return;
        }
        // Events that arrive before the handle exists are dropped.
        if (NotificationHandle.mHandle != null) {
            // Text parts are joined with spaces, so ["Hi", "Bob"] gives "Hi Bob".
            NotificationHandle.mHandle.getNotification(String.valueOf(event.getPackageName()), true, TextUtils.join(" ", event.getText()));
        }
    }

    @Override
    public void onInterrupt() {
    }
}
