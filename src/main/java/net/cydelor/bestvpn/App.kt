package net.cydelor.bestvpn

import android.app.Application
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class App : Application() {
    // Both in GMT, as the log lines and the subscription dates say
    val timeFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }
    val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }
}
