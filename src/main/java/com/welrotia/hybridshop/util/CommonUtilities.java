/*
 * Static helpers that send broadcasts with app-specific action strings, so that any receiver
 * registered for those actions can show a message or an alarm. Every payload travels as string
 * extras. Of the three methods, only sendDisplayMessage also calls Log.logInfo, and that method
 * has an empty body.
 */
package com.welrotia.hybridshop.util;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {

    public static boolean active = false;
    public static void sendDisplayMessage(Context _context, String _message) {
        Intent intent = new Intent("com.welrotia.hybridshop.player.DISPLAY_MESSAGE");
        intent.putExtra("message", _message);
        _context.sendBroadcast(intent);
        Log.logInfo("displayMessage", _message);
    }

    /**
     * Uses the same DISPLAY_ALARM action as sendAlarmWithImage. The two intents differ only in
     * that this one carries no imageurl extra.
     */
    public static void sendAlarm(Context _context, String _title, String _message, String _url) {
        Intent intent = new Intent("com.welrotia.hybridshop.player.DISPLAY_ALARM");
        intent.putExtra("title",_title);
        intent.putExtra("message", _message);
        intent.putExtra("url",_url);
        _context.sendBroadcast(intent);
    }

    /**
     * Holds the same extras as sendAlarm plus imageurl, and goes out under the same action.
     */
    public static void sendAlarmWithImage(Context _context, String _title, String _message, String _url, String _imageurl) {
        Intent intent = new Intent("com.welrotia.hybridshop.player.DISPLAY_ALARM");
        intent.putExtra("title",_title);
        intent.putExtra("message", _message);
        intent.putExtra("url",_url);
        intent.putExtra("imageurl",_imageurl);
        _context.sendBroadcast(intent);
    }

}
