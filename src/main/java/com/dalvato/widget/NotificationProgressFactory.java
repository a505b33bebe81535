package com.dalvato.widget;

import android.content.Context;
import android.os.Build;

/**
 * Creates the notification progress bar that fits the platform: the Notification.Builder one
 * from API 11, the RemoteViews one before.
 */
public class NotificationProgressFactory {

    private NotificationProgressFactory() {
    }

    /**
     * @param a_Context application context
     * @param a_Icon notification icon resource id
     * @param a_TickerText ticker text
     * @param a_When time of the notification
     * @return the notification progress bar of this platform
     */
    public static MyNotificationProgressBar createNotificationProgress(Context a_Context, int a_Icon, CharSequence a_TickerText, long a_When) {
        if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
            return new MyNotificationProgressBar40(a_Context, a_Icon, a_TickerText, a_When);
        }
        return new MyNotificationProgressBar20(a_Context, a_Icon, a_TickerText, a_When);
    }
}
