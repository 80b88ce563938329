/*
 * Copies the listed .ovpn files from an SFTP server into the app's ovpn folder on an IO-dispatched
 * coroutine and returns at once, so callers see the result only as files appearing. One session
 * and one channel serve the whole list.
 */
package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.cydelor.bestvpn.AppVar
import net.cydelor.bestvpn.MainActivity
import net.cydelor.bestvpn.domain_layer.MyLogger

object SftpCoroutine {

    private lateinit var coroutineName: String

    // Downloads each named .ovpn file from the SFTP server into AppVar.ovpnFilesDir
    fun mySFTPCoroutine(files: ArrayList<String>, myActivity: MainActivity) {
        GlobalScope.launch(Dispatchers.IO) {
            coroutineName = "SFTP"
            MyLogger.v("$coroutineName | Coroutine Thread | Begin : $files")
            try {
                val session = JSch().getSession("ovpn_ro", "sftp-ovpn.example", 22787)
                session.setPassword("<SFTP_PASSWORD>")
                session.setConfig("StrictHostKeyChecking", "no")
                session.connect(10000)
                val channel = session.openChannel("sftp") as ChannelSftp
                channel.connect(10000)
                // Each file has its own try, so a missing file is logged and the loop moves on. A
                // failed connect is caught by the outer try, which logs one error and skips every
                // file.
                for (file in files) {
                    try {
                        // The remote name is reused as the local name, so a new download of the
                        // same server's file overwrites the copy already there.
                        channel.get(file, File(AppVar.ovpnFilesDir, file).path)
                        MyLogger.v("$coroutineName | Coroutine Thread | $file downloaded")
                    } catch (e: Exception) {
                        MyLogger.e("$coroutineName | Coroutine Thread | $file not downloaded: $e")
                    }
                }
                channel.disconnect()
                session.disconnect()
            } catch (e: Exception) {
                MyLogger.e("$coroutineName | Coroutine Thread | SFTP server connection : Error $e")
            }
            MyLogger.v("$coroutineName | Coroutine Thread | End")
        }
    }
}
