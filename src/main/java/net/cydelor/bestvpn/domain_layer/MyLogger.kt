/*
 * Writes each log line both to Logcat under the APP_LOGS tag and to a daily text file in app
 * storage, with one public method per level. updateLogFile rebuilds the file name on every call
 * and stores it in AppVar, where EMails reads it to attach the log.
 */
package net.cydelor.bestvpn.domain_layer

import android.content.Context
import android.util.Log

import java.io.File

import net.cydelor.bestvpn.AppVar

object MyLogger {
    fun e(log: String) {
        Log.e("APP_LOGS", log)

        updateLogFile("ERROR", log)
    }

    fun w(log: String) {
        Log.w("APP_LOGS", log)

        updateLogFile("WARN", log)
    }

    fun i(log: String) {
        Log.i("APP_LOGS", log)

        updateLogFile("INFO", log)
    }

    fun d(log: String) {
        Log.d("APP_LOGS", log)

        updateLogFile("DEBUG", log)
    }

    fun v(log: String) {
        Log.v("APP_LOGS", log)

        updateLogFile("VERBOSE", log)
    }

    // Appends the line to the daily log file, writing a creation line first when the file is new
    private fun updateLogFile(logType: String, log: String) {
        val logDate = DateTime.localTime()

        // Keeps the text before the first space of the formatted local time. The file name follows
        // that part, so each date gets its own file.
        val logTimestamp = logDate.substringBefore(' ')
        val appName = AppVar.myApp.packageName

        // Rewritten on every call, so the Android ID and subscriber fields are read fresh each
        // time.
        AppVar.dailyLogFilename = "${AppVar.subscriberAndroidID}-$logTimestamp-log-$appName-app.txt"

        AppVar.dailyLogFile = File(AppVar.filesDir, AppVar.dailyLogFilename)

        val logLine = "$logDate APP_LOGS $logType userID: ${AppVar.subscriberID} log: $log\n"

        // For a new file, a creation line is written before the real entry. Both writes open in
        // append mode, so earlier lines are kept.
        if (!AppVar.dailyLogFile.exists()) {
            val startLog = "$logDate APP_LOGS VERBOSE userID: ${AppVar.subscriberID} log: Daily $appName " +
                    "log file creation\n"

            AppVar.myAppContext.openFileOutput(AppVar.dailyLogFilename, Context.MODE_APPEND).use {
                it.write(startLog.toByteArray())
            }
        }

        AppVar.myAppContext.openFileOutput(AppVar.dailyLogFilename, Context.MODE_APPEND).use {
            it.write(logLine.toByteArray())
        }
    }
}
