/*
 * Registers a new subscriber from the register screen. A coroutine checks the mail and password
 * fields, looks up whether this device and mail pair is already in the MySQL table, inserts a row
 * if not, then registers a verification token through the WebView and mails the verification link.
 * Each database step runs on its own single-thread executor. Before each step the shared volatile
 * flags and userData are reset; the worker then fills them while the coroutine polls
 * myThreadFinished every half second before reading mySqlConnectionOk and userData. The read step
 * must end before the insert step starts, because both reuse the same fields, and all view changes
 * happen on the main dispatcher.
 */
package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.security.SecureRandom
import java.sql.Connection
import java.util.concurrent.Executors
import javax.mail.internet.AddressException
import javax.mail.internet.InternetAddress
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.cydelor.bestvpn.AppVar
import net.cydelor.bestvpn.MainActivity
import net.cydelor.bestvpn.R
import net.cydelor.bestvpn.data_layer.providers.external.MySqlConnection
import net.cydelor.bestvpn.domain_layer.DateTime
import net.cydelor.bestvpn.domain_layer.EMails
import net.cydelor.bestvpn.domain_layer.MyLogger

/**
 * The object holds one set of shared flags, so it tracks only one registration at a time. A second
 * call during a run would reset the flags the first run is waiting on.
 */
object UserRegisterCoroutine {

    // Coroutine's name
    private lateinit var coroutineName: String

    // MySQL connection's controls, written by the MySQL thread and polled by the coroutine
    private var mySqlConnection: Connection? = null
    /**
     * A worker sets this once its connection call returns a non-null connection, and clears it
     * again if it throws. The coroutine reads it only after myThreadFinished, so it tells whether
     * the whole step succeeded, not just the connection.
     */
    @Volatile private var mySqlConnectionOk = false
    /**
     * Set as soon as the connection call returns, whether or not it yielded a connection; it is
     * only logged and never decides a branch.
     */
    @Volatile private var mySqlConnectionReplied = false
    /**
     * This is the handshake flag. Each executeThread method clears it before submitting work, and
     * the worker sets it as its last act, also after an exception, so the polling loops end once
     * the worker is done.
     */
    @Volatile private var myThreadFinished = false
    /**
     * Each step replaces this array rather than clearing it: it has one element after the read
     * step and seven after the insert step, so indexes 1 to 6 are valid only after the insert.
     */
    @Volatile private lateinit var userData: Array<String>

    /**
     * Posts to the main dispatcher and sets both buttons together; any action string other than
     * the three listed leaves them unchanged. Because it launches a new coroutine, a call made
     * inside withContext(Dispatchers.Main) takes effect only after the enclosing block ends.
     */
    private fun manageButtons(action: String, myActivity: MainActivity) {
        GlobalScope.launch(Dispatchers.Main) {
            // Xml objects
            val button1 = myActivity.findViewById<Button>(R.id.registerFragButton1)
            val button2 = myActivity.findViewById<Button>(R.id.registerFragButtonClose)

            when(action){
                "enableOnlyClose"->{
                    button1.isEnabled = false
                    button2.isEnabled = true
                }
                "disableAll"->{
                    button1.isEnabled = false
                    button2.isEnabled = false
                }
                "enableAll"->{
                    button1.isEnabled = true
                    button2.isEnabled = true

                }
            }
        }
    }


    ////////////////////
    // Register button
    fun registerNewSubscriber(myActivity: MainActivity) {
        // Launch a coroutine
        GlobalScope.launch {
            // Set on each run because the worker log lines read it from this shared field for
            // their prefix.
            coroutineName = "UserRegister"
            MyLogger.v("$coroutineName | Coroutine Thread | Begin")

            // Xml objects
            val webView = myActivity.findViewById<WebView>(R.id.registerFragWebView)
            val registerEditTextMailAddress =
                myActivity.findViewById<EditText>(R.id.registerFragEditTextMail)
            val registerEditTextPassword =
                myActivity.findViewById<EditText>(R.id.registerFragEditTextPassword)
            val registerFragTextViewLogs =
                myActivity.findViewById<TextView>(R.id.registerFragTextViewLogs)

            // The log view is cleared on the main thread before any check, so each press starts a
            // fresh log.
            withContext(Dispatchers.Main) {
                // Reset UI
                registerFragTextViewLogs.text = ""

                // Ui log
                registerFragTextViewLogs.append("Registering new subscriber ...\n")
            }

            // The body runs once because every path ends in break; the label only lets each early
            // exit jump straight to the closing log line.
            mainCoroutine@
            while (true) {
                // User inputs control
                if (registerEditTextMailAddress.text.toString() == "" || registerEditTextPassword.text.toString() == "") {

                    // Empty inputs stop here, before the buttons are disabled, so nothing needs to
                    // be re-enabled.
                    withContext(Dispatchers.Main) {
                        // Ui log
                        registerFragTextViewLogs.append(
                            "Done: user inputs not complete, enter your email address & password then proceed\n"
                        )
                    }
                    break@mainCoroutine

                }
                // A pipe character in either field is rejected before anything reaches the
                // database or the mail.
                if (registerEditTextMailAddress.text.contains("|") || registerEditTextPassword.text.contains(
                        "|"
                    )
                ) {

                    withContext(Dispatchers.Main) {
                        // Ui log
                        registerFragTextViewLogs.append(
                            "Done: character \" | \" not allowed, change that then proceed\n"
                        )
                    }
                    break@mainCoroutine

                }

                // Disable buttons
                withContext(Dispatchers.Main) {
                    // Buttons are disabled before any network work, so the user cannot start a
                    // second run that would reset the shared flags; each later failure branch
                    // enables them again.
                    manageButtons("disableAll",myActivity)

                    // Store password input in AppVar
                    AppVar.subscriberPasswordInput = registerEditTextPassword.text.toString()
                }

                // If input tests does not fails
                try {
                    // An AddressException thrown in this main-thread block propagates out of
                    // withContext to the catch below, so text without valid address syntax is
                    // reported there before any database call.
                    withContext(Dispatchers.Main) {
                        // The parsed address's string form, not the raw field text, is stored and
                        // used as the key for both the lookup and the insert.
                        AppVar.subscriberMailInput =
                            InternetAddress(registerEditTextMailAddress.text.toString()).toString()

                        // Ui log
                        registerFragTextViewLogs.append(" user inputs complete and allowed\n")
                    }

                    /////////
                    // Execute thread to do MySQL server read task
                    executeThreadToReadMySqlSubscriberData(
                        AppVar.subscriberAndroidID,
                        AppVar.subscriberMailInput
                    )

                    MyLogger.v("$coroutineName | Coroutine Thread | Lancement connection au serveur MySQL")
                    // Wait for MySQL to reply
                    try {
                        MyLogger.v("$coroutineName | Coroutine Thread | wait 0.5 seconds")
                        // A fixed half-second pause comes first. The loop below then keeps polling
                        // in half-second steps for as long as the worker runs, so the total wait
                        // is a multiple of 500 ms.
                        Thread.sleep(500)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                    // wait for the query too: a failed query also clears mySqlConnectionOk
                    while (!myThreadFinished) {
                        // Each pass holds this coroutine's thread for half a second with
                        // Thread.sleep, then re-reads the volatile flag written by the worker.
                        try {
                            MyLogger.v("$coroutineName | Coroutine Thread | mySQLConnectionReplied : $mySqlConnectionReplied")

                            MyLogger.v("$coroutineName | Coroutine Thread | wait 0.5 more second")
                            Thread.sleep(500)

                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                    MyLogger.v("$coroutineName | Coroutine Thread | mySQLConnectionReplied : $mySqlConnectionReplied")

                    // Check MySQL server connection
                    if (!mySqlConnectionOk) {
                        // MySQL connection error
                        MyLogger.v("$coroutineName | Coroutine Thread | mySQLConnectionOk : $mySqlConnectionOk")

                        // Reached when the connection was null or the query threw, because both
                        // leave mySqlConnectionOk false.
                        withContext(Dispatchers.Main) {
                            // Ui log
                            registerFragTextViewLogs.append(
                                "Done: unable to register, ensure you're online while you proceed\n"
                            )

                            // Enable buttons
                            manageButtons("enableAll",myActivity)
                        }
                        break@mainCoroutine

                    } else {

                        // In this branch the loop below finds myThreadFinished already true, since
                        // the wait above ends only when the flag is set.
                        MyLogger.v("$coroutineName | Coroutine Thread | mySQLConnectionOk : $mySqlConnectionOk")

                        // Wait for thread to finish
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

                        // Debug
                        MyLogger.v("$coroutineName | Coroutine Thread | MySQL data DB : ${userData[0]}")

                        // Check if subscriber already registered
                        if (userData[0] != "") {
                            // This device & email address already registered
                            withContext(Dispatchers.Main) {
                                // Ui log
                                registerFragTextViewLogs.append(
                                    "Done: this device & email address are already registered, use the log in screen instead of register screen\n"
                                )

                                // Enable buttons
                                manageButtons("enableAll",myActivity)
                            }
                            // A non-empty subscriber_ID means at least one row matched both the
                            // device identifier and the mail address. The user is sent to the log
                            // in screen and the buttons are enabled again.
                            break@mainCoroutine

                        } else {

                            // An empty first element means the lookup found no row. The read step
                            // seeds userData with a single empty string, and only a matching row
                            // overwrites it, so only then is the insert attempted.
                            withContext(Dispatchers.Main) {
                                // Ui log
                                registerFragTextViewLogs.append(
                                    " subscriber not already registered, proceed registration\n"
                                )
                            }

                            // Get time
                            val onlineTime = DateTime.onlineTime()
                            // onlineTime becomes the last_login value of the new row.
                            MyLogger.v("$coroutineName | Coroutine Thread | User TimeZone: ${AppVar.subscriberTimeZone}")
                            MyLogger.v("$coroutineName | Coroutine Thread | GMT time: $onlineTime")

                            ////////
                            // Execute thread to do MySQL server write task
                            executeThreadToAddNewSubscriberInMySqlSubscribersTable(
                                AppVar.subscriberAndroidID,
                                AppVar.subscriberMailInput,
                                AppVar.subscriberPasswordInput,
                                onlineTime
                            )

                            MyLogger.v("$coroutineName | Coroutine Thread | Lancement connection au serveur MySQL")
                            // Wait for MySQL to reply
                            try {
                                MyLogger.v("$coroutineName | Coroutine Thread | wait 0.5 seconds")
                                // The insert step is waited on like the read step: half a second
                                // first, then polling until the worker sets myThreadFinished.
                                Thread.sleep(500)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }

                            // wait for the insert too: a failed insert also clears mySqlConnectionOk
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

                            // Check MySQL server connection
                            if (mySqlConnectionOk) {

                                // mySqlConnectionOk is true here only if the connection opened and
                                // neither the insert nor the follow-up select threw.
                                MyLogger.v("$coroutineName | Coroutine Thread | mySQLConnectionOk : $mySqlConnectionOk")

                                // Wait for thread to finish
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

                                // debug (password masked)
                                MyLogger.v("$coroutineName | Coroutine Thread | MySQL data DB : ${userData[0]} ${userData[1]} ${userData[2]} *** ${userData[4]} ${userData[5]} ${userData[6]}")

                                // Subscriber successfully registered
                                withContext(Dispatchers.Main) {

                                    // Generate random token
                                    val userName = userData[0]
                                    // 26 lower-case letters, 26 upper-case letters and 10 digits
                                    // give a pool of 62 characters.
                                    val letterPool =
                                        ('a'..'z')+ ('A'..'Z') + ('0'..'9')
                                    // 20 characters drawn from 62 give 62^20 possible tokens,
                                    // about 7 times 10^35.
                                    val stringLength = 20
                                    // SecureRandom is adapted to a Kotlin Random so that
                                    // List.random can draw from it.
                                    val secureRandom = SecureRandom().asKotlinRandom()
                                    // Each of the 20 positions is drawn on its own, so characters
                                    // may repeat.
                                    val token = (1..stringLength)
                                        .map { letterPool.random(secureRandom) }
                                        .joinToString("")

                                    // Ask server to create the mail verification token
                                    val url =
                                        "https://www.service.example:8443/createMailVerificationToken?user=$userName&token=$token"
                                    // Loading this URL registers the token with the server, with
                                    // userData[0] as the user, so the server and the mailed link
                                    // share one token. loadUrl runs on the main thread here
                                    // because this block uses the main dispatcher.
                                    webView.loadUrl(url)

                                    // Send verification mail
                                    val toEmail = userData[2]
                                    val subject = "Email address verification"
                                    val body =
                                        "Click on the link to confirm your email address:\n" +
                                                "https://service.example/email-verification.php?token=$token"
                                    // The mail goes to the address read back from the table, not
                                    // to the typed text, and its link carries the same token;
                                    // EMails.sendEmail is called here on the main dispatcher.
                                    EMails.sendEmail(
                                        toEmail,
                                        subject,
                                        body
                                    )

                                    // Ui log
                                    registerFragTextViewLogs.append(
                                        " new account created & verification email sent\n"
                                    )
                                    // Afterwards only the close button stays enabled, so a
                                    // finished registration cannot be submitted again from this
                                    // screen.
                                    registerFragTextViewLogs.append(
                                        "Done: proceed log in after you confirmed your mail address\n"
                                    )

                                    // Enable only close buttons
                                    manageButtons("enableOnlyClose",myActivity)
                                }
                                break@mainCoroutine

                            } else {

                                MyLogger.v("$coroutineName | Coroutine Thread | mySQLConnectionOk : $mySqlConnectionOk")

                                // MySQL connection error
                                withContext(Dispatchers.Main) {
                                    // Ui log
                                    registerFragTextViewLogs.append(
                                        "Done: unable to register, ensure you're online while you proceed\n"
                                    )

                                    // Enable buttons
                                    manageButtons("enableAll",myActivity)
                                }
                                // Reached after a null connection or any exception from the insert
                                // or the select, because the worker leaves mySqlConnectionOk false
                                // in each case.
                                break@mainCoroutine
                            }
                        }
                    }

                } catch (e: AddressException) {

                    // The AddressException is logged before the user sees the format message.
                    MyLogger.v("$coroutineName | Coroutine Thread | Error occurred $e")

                    // Address e-mail conversion failed
                    withContext(Dispatchers.Main) {
                        // Ui log
                        registerFragTextViewLogs.append(
                            "Done: not valid email address format, check & correct your email address\n"
                        )

                        // Enable buttons
                        manageButtons("enableAll",myActivity)
                    }
                    // The buttons were disabled before the address parse, so this branch enables
                    // them again.
                    break@mainCoroutine
                }
            }

            // Every break leaves the loop to this line, so it is logged on every exit path.
            MyLogger.v("$coroutineName | Coroutine Thread | End")
        }
    }

    // Read MySQL Data from main DB
    private fun executeThreadToReadMySqlSubscriberData(
        subscriberAndroidID: String,
        subscriberMailInput: String
    ) {
        // SQL
        var sqlQueryAccount =
            "SELECT * FROM `vpn_subscribers` WHERE `device_identifier` = ?" +
                    " and `mail_address` = ?" + ";"

        // Reset thread state
        mySqlConnectionReplied = false
        // These resets run on the caller's thread before the task is submitted, so the polling
        // loop cannot see flags left from an earlier step.
        mySqlConnectionOk = false
        myThreadFinished = false
        // A single empty element is the not-found marker that the coroutine tests.
        userData = arrayOf("")

        // Create a ExecutorService (thread pool implementation)
        val executorService = Executors.newSingleThreadExecutor()

        // The task runs on the executor's own thread; this method returns right after submitting
        // it, without waiting.
        executorService.execute {

            try {
                // Connect to remote DB
                mySqlConnection = MySqlConnection.mySqlRoConnection()
                // Set even when the connection call returned null.
                mySqlConnectionReplied = true
                // A null connection leaves mySqlConnectionOk false, which the coroutine reports as
                // being offline.
                if (mySqlConnection == null) {
                    // Error
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : Error")
                } else {
                    mySqlConnectionOk = true
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : Ok")

                    // Both values are bound with setString, so the device identifier and mail
                    // address are sent as parameters and are never spliced into the SQL text.
                    var pst = mySqlConnection!!.prepareStatement(sqlQueryAccount)
                    pst.setString(1, subscriberAndroidID)
                    pst.setString(2, subscriberMailInput)
                    var rs = pst.executeQuery()
                    // With several matching rows, each one overwrites the first element, so the
                    // last row's subscriber_ID is kept; with none, the empty marker stays.
                    while (rs.next()) {

                        userData[0] = rs.getString("subscriber_ID")

                    }
                    // The connection is closed here on the success path; the catch below closes it
                    // when the query throws.
                    mySqlConnection!!.close()
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : closed")
                }
            } catch (e: Exception) {
                // Error
                e.printStackTrace()
                // Clearing the flag makes the coroutine treat a failed query like a failed
                // connection.
                mySqlConnectionOk = false
                myThreadFinished = true
                mySqlConnection?.close()
            }
            // Reached after the try and after the catch alike, so the waiting coroutine is
            // released in both cases.
            myThreadFinished = true

        }
        // shutdown lets the submitted task finish and then ends the executor's thread; each call
        // creates a new executor.
        executorService.shutdown()
    }

    // Add new Subscriber in main DB
    private fun executeThreadToAddNewSubscriberInMySqlSubscribersTable(
        subscriberAndroidID: String,
        subscriberMailInput: String,
        subscriberPasswordInput: String,
        subscriberRegistrationDateTime: String
    ) {
        // SQL
        var sqlQueryAccount =
            "INSERT INTO `vpn_subscribers` (`device_identifier`, `mail_address`, `password`, `last_login`) VALUES " +
                    "(?, ?, ?, ?)"

        // The new row is read back by mail address alone, so the copied fields come from whichever
        // rows match that address.
        var sqlQueryAccountRegistered =
            "SELECT * FROM `vpn_subscribers` WHERE `mail_address` = ?" + ";"

        // Reset thread state
        mySqlConnectionReplied = false
        // Cleared on the caller's thread before submission, as in the read step, so the result of
        // the read step cannot leak into this one.
        mySqlConnectionOk = false
        myThreadFinished = false
        // Seven slots, one per column copied below, in the order the coroutine reads them.
        userData = arrayOf("", "", "", "", "", "", "")

        // Create a ExecutorService (thread pool implementation)
        val executorService = Executors.newSingleThreadExecutor()

        // The task runs on its own executor thread while the coroutine polls the shared flags.
        executorService.execute {

            try {
                // Connect to remote DB
                mySqlConnection = MySqlConnection.mySqlRwConnection()
                // This step uses the read-write connection from MySqlConnection, unlike the read
                // step.
                mySqlConnectionReplied = true
                if (mySqlConnection == null) {
                    // Error
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : Error")
                } else {
                    mySqlConnectionOk = true
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : Ok")

                    // Register new subscriber
                    var pst = mySqlConnection!!.prepareStatement(sqlQueryAccount)
                    pst.setString(1, subscriberAndroidID)
                    pst.setString(2, subscriberMailInput)
                    pst.setString(3, subscriberPasswordInput)
                    pst.setString(4, subscriberRegistrationDateTime)
                    // executeUpdate returns the inserted row count, which is only logged; success
                    // is decided only by no exception being thrown.
                    val rowsInserted = pst.executeUpdate()
                    MyLogger.v("$coroutineName | MySQL sync Thread | Inserted : $rowsInserted row")

                    // Get registered subscriber data
                    pst = mySqlConnection!!.prepareStatement(sqlQueryAccountRegistered)
                    pst.setString(1, subscriberMailInput)
                    var rs = pst.executeQuery()
                    // If several rows share the mail address, the last row read wins for every
                    // slot; if none matches, every slot stays empty.
                    while (rs.next()) {

                        // Index 3 holds the password column, which the coroutine's debug line
                        // leaves out.
                        userData[0] = rs.getString("subscriber_ID")
                        userData[1] = rs.getString("device_identifier")
                        userData[2] = rs.getString("mail_address")
                        userData[3] = rs.getString("password")
                        userData[4] = rs.getString("subscription_end_date")
                        userData[5] = rs.getString("last_login")
                        userData[6] = rs.getString("mail_address_checked")

                    }
                    // Closed on the success path, after both statements have run.
                    mySqlConnection!!.close()
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : closed")
                }
            } catch (e: Exception) {
                // Error
                e.printStackTrace()
                // Any exception from the insert or the select clears the flag, so the coroutine
                // shows the offline message.
                mySqlConnectionOk = false
                myThreadFinished = true
                mySqlConnection?.close()
            }
            // As in the read step, this runs after the try or the catch, so the coroutine's
            // polling always ends.
            myThreadFinished = true

        }
        executorService.shutdown()
    }
}
