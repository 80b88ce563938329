package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import java.sql.Connection
import java.util.concurrent.Executors
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.cydelor.bestvpn.AppVar
import net.cydelor.bestvpn.data_layer.providers.external.MySqlConnection
import net.cydelor.bestvpn.domain_layer.MyLogger

object UserCompletedPurchaseCoroutine {

    // Variables related to the processing function
    private lateinit var coroutineName: String
    private var mySqlConnection: Connection? = null
    private var mySqlConnectionOk = false
    private var mySqlConnectionReplied = false
    private var myThreadFinished = false

    // Launch a coroutine which runs a MySql thread to synchronize the database
    fun updateSqlDb(purchasedSubscription: Int, paymentPartner: String, purchaseAmount: String) {
        GlobalScope.launch {
            // Set the correct name to the coroutine
            coroutineName = "CompletedPurchase"

            // Begin the coroutine
            MyLogger.v("$coroutineName | Coroutine Thread | Begin")
            // Log the new subscription end date
            MyLogger.v("$coroutineName | Coroutine Thread | >>> Update DB subscription to : ${AppVar.subscriptionEndDate}")
            // Execute the thread to update the subscription in the database
            MyLogger.v("$coroutineName | Coroutine Thread | startThread: executeMySqlThread()")
            executeThreadToUpdateMySqlDatabase(purchasedSubscription, paymentPartner, purchaseAmount)
            // Wait 0.5s, give MySql thread some time to build the connection
            try {
                MyLogger.v("$coroutineName | Coroutine Thread | waitThread: 0.5 seconds")
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            // If the thread is not finished, recheck every 0.5 seconds
            while (!myThreadFinished) {
                if (!mySqlConnectionReplied) {
                    // Still waiting for the mySQL server response
                    MyLogger.v("$coroutineName | Coroutine Thread | checkThread: mySQLConnectionReplied : $mySqlConnectionReplied")
                } else {
                    // Got the mySql server response
                    MyLogger.v("$coroutineName | Coroutine Thread | checkThread: mySQLConnectionReplied : $mySqlConnectionReplied")
                    if (mySqlConnectionOk) {
                        // mySQL connection ok
                        MyLogger.v("$coroutineName | Coroutine Thread | checkThread: mySQLConnectionOk : $mySqlConnectionOk")
                    } else {
                        // mySQL error
                        MyLogger.v("$coroutineName | Coroutine Thread | checkThread: mySQLConnectionOk : $mySqlConnectionOk")
                    }
                }
                MyLogger.v("$coroutineName | Coroutine Thread | checkThread: myThreadFinished : $myThreadFinished")
                // Wait
                MyLogger.v("$coroutineName | Coroutine Thread | waitThread: 0.5 more second")
                Thread.sleep(500)
            }
            // Check the status of server and mySQL connection
            MyLogger.v("$coroutineName | Coroutine Thread | checkThread: myThreadFinished : $myThreadFinished")
            MyLogger.v("$coroutineName | Coroutine Thread | mySQLConnectionOk : $mySqlConnectionOk")
            // End the coroutine
            MyLogger.v("$coroutineName | Coroutine Thread | End")
        }
    }

    // Execute the thread which synchronize subscriber info into MySql database
    private fun executeThreadToUpdateMySqlDatabase(purchasedSubscription: Int, paymentPartner: String, purchaseAmount: String) {
        // Reset variables before execute
        mySqlConnectionReplied = false
        mySqlConnectionOk = false
        myThreadFinished = false
        // Get the MySql query string
        val updateSubscriptionSqlQuery = "UPDATE `vpn_subscribers` SET `subscription_end_date` = ? WHERE (`subscriber_ID` = ?);"
        val insertSubscriptionSqlQuery = "INSERT INTO `vpn_subscriptions` (`subscriber_ID`, `device_identifier`, `mail_address`, `subscription_paid_months`, `payment_partner`, `payment_amount`) VALUES (?, ?, ?, ?, ?, ?);"
        // Execute the thread
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                // Try to open a mySQL connection
                mySqlConnection = MySqlConnection.mySqlRwConnection()
                mySqlConnectionReplied = true
                if (mySqlConnection == null) {
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : Error")
                } else {
                    mySqlConnectionOk = true
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : Ok")
                    // Create the sql statement
                    var preparedStmt = mySqlConnection!!.prepareStatement(updateSubscriptionSqlQuery)
                    preparedStmt.setString(1, AppVar.subscriptionEndDate.toString())
                    preparedStmt.setString(2, AppVar.subscriberID.toString())
                    val updateRows = preparedStmt.executeUpdate()
                    // Print the sql query results to the logcat
                    MyLogger.v("$coroutineName | MySQL sync Thread | $updateRows row updated")
                    // Create the sql statement
                    preparedStmt = mySqlConnection!!.prepareStatement(insertSubscriptionSqlQuery)
                    preparedStmt.setString(1, AppVar.subscriberID.toString())
                    preparedStmt.setString(2, AppVar.subscriberAndroidID.toString())
                    preparedStmt.setString(3, AppVar.subscriberMail.toString())
                    preparedStmt.setString(4, purchasedSubscription.toString())
                    preparedStmt.setString(5, paymentPartner)
                    preparedStmt.setString(6, purchaseAmount)
                    val insertRows = preparedStmt.executeUpdate()
                    // Print the sql query results to the logcat
                    MyLogger.v("$coroutineName | MySQL sync Thread | $insertRows row inserted")
                    // Close the mySQL connection
                    mySqlConnection!!.close()
                }
            }
            catch (e: Exception) {
                e.printStackTrace()
                // It's the end of the thread
                myThreadFinished = true
            }
            // It's the end of the thread
            myThreadFinished = true
        }
    }
}
