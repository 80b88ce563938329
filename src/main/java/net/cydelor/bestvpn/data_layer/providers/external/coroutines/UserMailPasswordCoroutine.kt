/*
 * Runs the forgot-password flow on the login screen. sendForgotPasswordMail checks the typed email
 * address and starts a background read of the subscriber row that matches this device id and that
 * address. It then polls until the read ends, writes the outcome to the log TextView and, for a
 * verified address, mails the stored password through EMails. The read runs on a single-thread
 * executor and returns its results only through this object's volatile fields, which
 * executeThreadToReadMySqlSubscriberData resets before each read. The three login buttons are
 * disabled while a request runs and are re-enabled on each reported outcome except blank input,
 * where they were never disabled.
 */
package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.mail.internet.AddressException
import javax.mail.internet.InternetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.cydelor.bestvpn.AppVar
import net.cydelor.bestvpn.MainActivity
import net.cydelor.bestvpn.R
import net.cydelor.bestvpn.data_layer.providers.external.MySqlConnection
import net.cydelor.bestvpn.domain_layer.EMails
import net.cydelor.bestvpn.domain_layer.MyLogger

object UserMailPasswordCoroutine {
    /**
     * Assigned and closed only inside the executor task; the coroutine never touches it.
     */
    private var mySqlConnection: Connection? = null
    /**
     * True only when a connection object was obtained and no exception followed. The coroutine
     * reads it after the read ends to choose the offline message.
     */
    @Volatile private var mySqlConnectionOk: Boolean = false
    /**
     * Set as soon as the connection attempt returns, with or without a connection; the coroutine
     * only logs it.
     */
    @Volatile private var mySqlConnectionReplied : Boolean = false
    /**
     * Completion flag that the coroutine polls every 500 ms. The executor task sets it at the end
     * of every run, including after an exception.
     */
    @Volatile private var myThreadFinished : Boolean = false
    /**
     * Seven slots copied from the row: 0 subscriber id, 1 device id, 2 mail, 3 password, 4
     * subscription end, 5 last login, 6 mail-checked flag. Empty strings in every slot mean no row
     * matched.
     */
    @Volatile private lateinit var userData : Array<String>
    /**
     * Log prefix, assigned again at the start of each request.
     */
    private lateinit var coroutineName: String

    /**
     * Posts the change to the main dispatcher because view state must change on the UI thread.
     * Since it is launched, the buttons change after the caller resumes, not at once. Any action
     * string other than the two known ones does nothing.
     */
    private fun manageButtons(action : String, myActivity: MainActivity) {
        GlobalScope.launch(Dispatchers.Main) {
            val loginFragButton1: Button = myActivity.findViewById(R.id.loginFragButton1)
            val loginFragButton2: Button = myActivity.findViewById(R.id.loginFragButton2)
            val buttonClose: Button = myActivity.findViewById(R.id.loginFragButtonClose)
            if (action == "disableAll") {
                loginFragButton1.isEnabled = false
                loginFragButton2.isEnabled = false
                buttonClose.isEnabled = false
            } else if (action == "enableAll") {
                loginFragButton1.isEnabled = true
                loginFragButton2.isEnabled = true
                buttonClose.isEnabled = true
            }
        }
    }

    fun sendForgotPasswordMail (myActivity: MainActivity) {
        GlobalScope.launch {
            coroutineName = "MailPassword"
            MyLogger.v("$coroutineName | Coroutine Thread | Begin")
            // Views are looked up off the main thread, but only their text is read here; every
            // write goes through withContext(Dispatchers.Main).
            val loginFragMail: EditText = myActivity.findViewById(R.id.loginFragEditTextMail)
            val loginFragLogs: TextView = myActivity.findViewById(R.id.loginFragTextViewLogs)
            withContext(Dispatchers.Main) {
                loginFragLogs.text = ""
                loginFragLogs.append("Process on forgot password ...\n")
            }
            // Blank input ends the request here without disabling the buttons, so nothing has to
            // be re-enabled.
            if (loginFragMail.text.toString() != "") {
                withContext(Dispatchers.Main) {
                    manageButtons("disableAll", myActivity)
                }
                try {
                    // InternetAddress parses the text and throws AddressException on a malformed
                    // address, which jumps to the catch below. The parsed form is stored and is
                    // also what the later mail check compares against.
                    AppVar.subscriberMailInput =
                        InternetAddress(loginFragMail.text.toString()).toString()
                    withContext(Dispatchers.Main) {
                        loginFragLogs.append(" user inputs complete\n")
                    }
                    // Returns at once; the query runs on its own thread and reports back only
                    // through the shared fields.
                    executeThreadToReadMySqlSubscriberData(AppVar.subscriberAndroidID, AppVar.subscriberMailInput)
                    MyLogger.v("$coroutineName | Coroutine Thread | Lancement connection au serveur MySQL")
                    try {
                        MyLogger.v("$coroutineName | Coroutine Thread | wait 0.5 seconds")
                        // Thread.sleep blocks the dispatcher's worker thread instead of suspending
                        // the coroutine.
                        Thread.sleep(500)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    // poll until the MySQL thread has finished: a failed query also clears mySqlConnectionOk
                    while (!myThreadFinished) {
                        try {
                            MyLogger.v("$coroutineName | Coroutine Thread | mySQLConnectionReplied : $mySqlConnectionReplied")
                            MyLogger.v("$coroutineName | Coroutine Thread | wait 0.5 more second")
                            Thread.sleep(500)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                    MyLogger.v("$coroutineName | Coroutine Thread | mySQLConnectionReplied : $mySqlConnectionReplied")
                    // A false value covers both a null connection and any exception raised while
                    // querying.
                    if (mySqlConnectionOk) {
                        MyLogger.v("$coroutineName | Coroutine Thread | mySQLConnectionOk : $mySqlConnectionOk")
                    } else {
                        MyLogger.v("$coroutineName | Coroutine Thread | mySQLConnectionOk : $mySqlConnectionOk")
                        withContext(Dispatchers.Main) {
                            loginFragLogs.append("Done: unable to check your inputs, ensure you're online while you request your password\n")
                            manageButtons("enableAll", myActivity)
                        }
                        MyLogger.v("$coroutineName | Coroutine Thread | End")
                        return@launch
                    }
                    // MySQL connecté au serveur --> lecture record user dans MySQL
                    while (!myThreadFinished) {
                        try {
                            MyLogger.v("$coroutineName | Coroutine Thread | myThreadFinished : $myThreadFinished")
                            MyLogger.v("$coroutineName | Coroutine Thread | wait 0.5 seconds")
                            Thread.sleep(500)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                    MyLogger.v("$coroutineName | Coroutine Thread | myThreadFinished : $myThreadFinished")
                    // Slot 3 holds the password and is masked in the log.
                    MyLogger.v("$coroutineName | Coroutine Thread | MySQL data DB : ${userData[0]} ${userData[1]} ${userData[2]} *** ${userData[4]} ${userData[5]} ${userData[6]}")
                    // An empty id means the result loop never ran, so no row matched this device
                    // and address pair. For example, a known device with a different address gives
                    // no row.
                    if (userData[0] == "") {
                        withContext(Dispatchers.Main) {
                            loginFragLogs.append("Done: your registration does not exists !\n")
                            manageButtons("enableAll", myActivity)
                        }
                        MyLogger.v("$coroutineName | Coroutine Thread | End")
                        return@launch
                    } else {
                        withContext(Dispatchers.Main) {
                            loginFragLogs.append(" registration exists\n")
                        }
                    }
                    // Only the exact string "1" counts as verified; any other value, including an
                    // empty one, gets the refusal message.
                    if (userData[6] == "1") {
                        withContext(Dispatchers.Main) {
                            loginFragLogs.append(" email address verified\n")
                            // The query already filtered on this address, so the two normally
                            // match; a mismatch is only logged and the buttons are re-enabled.
                            if (userData[2] == AppVar.subscriberMailInput) {
                                val eMailRecipient: String = userData[2]
                                val eMailSubject = "Your password"
                                // The body carries the stored password as read from slot 3.
                                val eMailBody = "Your password is: " + userData[3]
                                EMails.sendEmail(
                                    eMailRecipient, eMailSubject, eMailBody
                                )
                                loginFragLogs.append("Done: we just sent your password in your mailbox\n")
                                manageButtons("enableAll", myActivity)
                                return@withContext
                            } else {
                                MyLogger.v("$coroutineName | Coroutine Thread | something illogic append !")
                                manageButtons("enableAll", myActivity)
                                return@withContext
                            }
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            loginFragLogs.append("Done: you need a verified email address in order to request your password\n")
                            manageButtons("enableAll", myActivity)
                            return@withContext
                        }
                    }
                } catch (e: AddressException) {
                    MyLogger.v("$coroutineName | Coroutine Thread | Error occurred $e")
                    withContext(Dispatchers.Main) {
                        loginFragLogs.append("Done: not valid email address format, check & correct your email address\n")
                        manageButtons("enableAll", myActivity)
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    loginFragLogs.append("Done: user inputs not complete, enter your email address then proceed\n")
                }
            }
            // Reached after the blank-input, malformed-address and final mail outcomes; the two
            // early returns log End themselves.
            MyLogger.v("$coroutineName | Coroutine Thread | End")
        }
    }
    /**
     * Resets the shared result fields, then runs the connection, query and copy on a new
     * single-thread executor. shutdown lets the queued task finish and then releases the thread.
     */
    private fun executeThreadToReadMySqlSubscriberData(subscriberAndroidID: String, subscriberMailInput: String) {
        // Both values are bound as parameters, so the typed text never becomes part of the SQL
        // string.
        val sqlRequest = "SELECT * FROM `vpn_subscribers` WHERE `device_identifier` = ? and `mail_address` = ?;"
        mySqlConnectionReplied = false
        mySqlConnectionOk = false
        myThreadFinished = false
        // Cleared so that a previous request's row cannot be read as this request's result.
        userData = arrayOf("","","","","","","")
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                mySqlConnection = MySqlConnection.mySqlRoConnection()
                mySqlConnectionReplied = true
                // A null connection leaves mySqlConnectionOk false and userData empty, and the
                // task goes on to set myThreadFinished.
                if (mySqlConnection ==null) {
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : Error")
                } else {
                    mySqlConnectionOk = true
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : Ok")
                    val statement : PreparedStatement = mySqlConnection!!.prepareStatement(sqlRequest)
                    statement.setString(1, subscriberAndroidID)
                    statement.setString(2, subscriberMailInput)
                    val resultSet : ResultSet = statement.executeQuery()
                    // lecture des résultats
                    while (resultSet.next()) {
                        userData[0] = resultSet.getString("subscriber_ID")
                        userData[1] = resultSet.getString("device_identifier")
                        userData[2] = resultSet.getString("mail_address")
                        userData[3] = resultSet.getString("password")
                        userData[4] = resultSet.getString("subscription_end_date")
                        userData[5] = resultSet.getString("last_login")
                        userData[6] = resultSet.getString("mail_address_checked")
                    }
                    mySqlConnection!!.close()
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : closed")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                mySqlConnectionOk = false
                myThreadFinished = true
                mySqlConnection?.close()
            }
            // Set last, after userData is filled, so the polling coroutine sees a complete row
            // once it reads true.
            myThreadFinished = true
        }
        // The task already submitted still runs to completion; shutdown only refuses new tasks.
        executor.shutdown()
    }
}
