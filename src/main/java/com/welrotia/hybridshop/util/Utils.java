package com.welrotia.hybridshop.util;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

public class Utils {

    /**
     * True while the system lets this app post notifications.
     */
    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
