/*
 * Logging entry points with empty bodies, so every call made through them does nothing.
 */
package com.welrotia.hybridshop.util;

public class Log {
    public static void logInfo(String tag, String msg){
    }
    public static void logDebug(String tag, String msg){
    }
    public static void logWarning(String tag, String msg){
    }
    public static void logError(String tag, String msg){
    }
}
