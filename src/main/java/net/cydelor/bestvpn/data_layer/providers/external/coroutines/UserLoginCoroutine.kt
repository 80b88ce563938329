package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import java.sql.Connection
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.cydelor.bestvpn.MainActivity
import net.cydelor.bestvpn.data_layer.providers.external.MySqlConnection
import net.cydelor.bestvpn.domain_layer.MyLogger

object UserLoginCoroutine {
    /**
     *  coroutine part to log in the subscriber
     *  This coroutine is dedicated to the login process only
     *
     *  the 'coroutineName' value is displayed at the beginning of every log while the coroutine is running
     */

    internal lateinit var coroutineName: String
    @Volatile internal lateinit var userData: Array<String>
    @Volatile internal var myThreadFinished : Boolean = false

    private var mySqlConnection: Connection? = null
    @Volatile internal var mySqlConnectionOk = false
    @Volatile internal var mySqlConnectionReplied = false


    /**
     *  enables/disables the buttons on the main screen (View v on main screen) based on the provided data
     *
     *  string argument may be :
     *  - enableAll: will enable all buttons on the view v
     *  - enableOnlyClose: will enable only the exit button on the view v
     */
    internal fun manageButtons(action: String, myActivity: MainActivity) {
        GlobalScope.launch(Dispatchers.Main) {
            applyButtonStates(myActivity, action)
        }
    }


    /**
     *  launches the log in process of the subscriber
     */
    fun logInSubscriber(myActivity: MainActivity) {
        GlobalScope.launch {
            net.cydelor.bestvpn.data_layer.providers.external.coroutines.logInSubscriber(myActivity)
        }
    }


    /**
     *  executes the thread to read the subscriber data from the MySQL database
     */
    internal fun executeThreadToReadMySqlSubscriberData(
        subscriberAndroidID: String,
        subscriberMailInput: String
    ) {
        // the select statement that will return the row of the subscriber in case of success
        val mySqlStatement: String =
            "SELECT * FROM `vpn_subscribers` WHERE `device_identifier` = ? and `mail_address` = ?;"

        // reset the status flags before starting the thread,
        // the thread sets them to true once the MySQL server replies and once it is finished
        mySqlConnectionReplied = false
        mySqlConnectionOk = false
        myThreadFinished = false

        // re-init the variable
        // that will contain the resultset returned by the MySQL query made by this thread
        userData = arrayOf("", "", "", "", "", "", "")

        // runs a thread to read the data of the subscriber from the MySQL database
        val mySqlReadSubscriberDataThread = Executors.newSingleThreadExecutor()
        mySqlReadSubscriberDataThread.execute {
            try {
                mySqlConnection = MySqlConnection.mySqlRoConnection()
                /**
                 * flags that the MySQL server has replied
                 */
                mySqlConnectionReplied = true

                /**
                 * execute the prepared statement of the subscriber data on the MySQL db server
                 * and to output the resultset into an array
                 */
                if (mySqlConnection == null) {
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : Error")
                } else {
                    mySqlConnectionOk = true
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : Ok")

                    val mySqlStatementPrepared = mySqlConnection!!.prepareStatement(mySqlStatement)
                    mySqlStatementPrepared.setString(1, subscriberAndroidID)
                    mySqlStatementPrepared.setString(2, subscriberMailInput)

                    // fill the userData array with the values read from the MySQL database
                    val result = mySqlStatementPrepared.executeQuery()
                    while (result.next()) {
                        userData[0] = result.getString("subscriber_ID")
                        userData[1] = result.getString("device_identifier")
                        userData[2] = result.getString("mail_address")
                        userData[3] = result.getString("password")
                        userData[4] = result.getString("subscription_end_date")
                        userData[5] = result.getString("last_login")
                        userData[6] = result.getString("mail_address_checked")
                    }

                    // close the MySQL connection
                    mySqlConnection!!.close()
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : closed")
                }

            } catch (e: Exception) {
                e.printStackTrace()
                mySqlConnectionOk = false
                myThreadFinished = true
                mySqlConnection?.close()
            }

            // flags the thread as finished
            myThreadFinished = true
        }
        mySqlReadSubscriberDataThread.shutdown()
    }


    /**
     *  executes the thread to update the subscriber data for the last_login field from the MySQL database
     */
    internal fun executeThreadToUpdateMySqlSubscriberLastLogin(subscriberID: Int, subscriberLastLogin: String) {
        val mySqlStatement: String =
            "UPDATE `vpn_subscribers` SET `last_login` = ? WHERE (`subscriber_ID` = ?);"

        // reset the status flags before starting the thread,
        // the thread sets them to true once the MySQL server replies and once it is finished
        mySqlConnectionReplied = false
        mySqlConnectionOk = false
        myThreadFinished = false

        // runs a thread to update the data of the subscriber from the MySQL database
        val mySqlUpdateSubscriberDataThread = Executors.newSingleThreadExecutor()
        mySqlUpdateSubscriberDataThread.execute {
            try {
                mySqlConnection = MySqlConnection.mySqlRwConnection()
                /**
                 * flags that the MySQL server has replied
                 */
                mySqlConnectionReplied = true

                /**
                 * execute the prepared statement of the subscriber data on the MySQL db server
                 * and retrieve the number of updated rows in the MySQL table
                 */
                if (mySqlConnection == null) {
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : Error")
                } else {
                    mySqlConnectionOk = true
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : Ok")

                    val mySqlStatementPrepared = mySqlConnection!!.prepareStatement(mySqlStatement)
                    mySqlStatementPrepared.setString(1, subscriberLastLogin)
                    mySqlStatementPrepared.setString(2, subscriberID.toString())
                    val rowCount = mySqlStatementPrepared.executeUpdate()
                    MyLogger.v("$coroutineName | MySQL sync Thread | Updated : $rowCount row")

                    // close the MySQL connection
                    mySqlConnection!!.close()
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : closed")
                }

            } catch (e: Exception) {
                e.printStackTrace()
                mySqlConnectionOk = false
                myThreadFinished = true
                mySqlConnection?.close()
            }

            // flags the thread as finished
            myThreadFinished = true
        }
        mySqlUpdateSubscriberDataThread.shutdown()
    }
}
