package com.callebex.sdk;

import android.app.Notification;

/**
 * Implemented by the app's Application: the notification the SDK service shows while it stays in
 * the foreground.
 */
public interface OtaNotificationInterface {

    Notification getNotification();
}
