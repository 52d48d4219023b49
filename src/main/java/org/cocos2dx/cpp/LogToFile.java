/*
 * Sends each log line to Logcat at the matching priority and, once the app's activity is known,
 * appends a timestamped copy to log.txt in that activity's files folder. The four public methods
 * differ only in the Logcat priority and the one-letter level they hand to the shared writer.
 */
package org.cocos2dx.cpp;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes each line to Logcat and, once the activity exists, appends it to log.txt in the app's
 * files folder.
 */
public class LogToFile {
    private static final String FILE_NAME = "log.txt";

    public static void d(String tag, String msg) {
        write(Log.DEBUG, "D", tag, msg);
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, "I", tag, msg);
    }

    public static void w(String tag, String msg) {
        write(Log.WARN, "W", tag, msg);
    }

    public static void e(String tag, String msg) {
        write(Log.ERROR, "E", tag, msg);
    }

    /**
     * Synchronized on the class, so lines from different threads are appended whole and in call
     * order.
     */
    private static synchronized void write(int priority, String level, String tag, String msg) {
        Log.println(priority, tag, msg);
        AppActivity activity = AppActivity.mAppActivity;
        // Before onCreate sets mAppActivity, or after it is cleared, the line reaches Logcat only.
        if (activity == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        // Append mode keeps earlier lines, and the writer is closed after each line, which reads
        // like "<time> W/Shaker: battery low".
        try (FileWriter writer = new FileWriter(new File(activity.getFilesDir(), FILE_NAME), true)) {
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // A failed write is only logged, so the caller carries on.
            Log.e("LogToFile", "cannot write the log file", e);
        }
    }
}
