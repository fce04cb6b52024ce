/*
 * Holds the current LogLevel and switches IabLog on or off from it; ServerConfig.debugEnabled
 * overrides the requested level.
 */
package app.iab.event;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;

import util.IabLog;

public class LogManager {

    /**
     * Built once at class load from ServerConfig.baseUrl, so later baseUrl changes are not
     * reflected.
     */
    final static String logPath = ServerConfig.baseUrl + "/logs/client/add";
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    protected static LogLevel level = LogLevel.DEBUG;

    public static void setLevel(LogLevel level) {
        // When this flag is set, logging is disabled and the stored level stays unchanged.
        if (ServerConfig.debugEnabled) {
            IabLog.disable();
            return;
        }

        LogManager.level = level;
        if (level == LogLevel.DEBUG) {
            IabLog.enable();
        } else if (level == LogLevel.RELEASE) {
            IabLog.disable();
        }
    }

}
