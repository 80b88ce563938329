package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import java.sql.Connection
import java.util.concurrent.Executors

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import net.cydelor.bestvpn.AppVar
import net.cydelor.bestvpn.data_layer.providers.external.MySqlConnection
import net.cydelor.bestvpn.domain_layer.MyLogger

// Coroutine syncing the subscription data of a previously logged user to the MySQL server
object UserPreviouslyLoggedCoroutine {

    private lateinit var coroutineName: String // Name of the Coroutine used for Logs

    private var mySqlConnection: Connection? = null
    @Volatile private var mySqlConnectionOk = false
    @Volatile private var mySqlConnectionReplied = false
    @Volatile private var myThreadFinished = false

    // Coroutine to update last_login and subscription_end_date on the SQL DB server
    fun updateSqlDb() {
        GlobalScope.launch { // Launch the coroutine
            // Set coroutine Name
            coroutineName = "PreviouslyLogged"
            // Coroutine Begin
            MyLogger.v("$coroutineName | Coroutine Thread | Begin")

            MyLogger.v("$coroutineName | Coroutine Thread | >>> update DB last_login to : ${AppVar.subscriberLastLogin}")
            MyLogger.v("$coroutineName | Coroutine Thread | >>> update DB subscription to : ${AppVar.subscriptionEndDate}")

            // Executer le Thread Qui se connecte au serveur MySQL
            MyLogger.v("$coroutineName | Coroutine Thread | Appel du Thread MySQL")
            executeThreadToUpdateSubscriptionData(AppVar.subscriberID, AppVar.subscriptionEndDate,
                AppVar.subscriberLastLogin)

            // Lancer une connection sur le Serveur MySQL
            MyLogger.v("$coroutineName | Coroutine Thread |  lancement connection au serveur MySQL")

            // Wait a moment
            try {
                MyLogger.v("$coroutineName | Coroutine Thread |  wait 0.5 seconds")
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            // Loop to make sure that the MySQL thread has replied
            while (!mySqlConnectionReplied) {
                try {
                    MyLogger.v("$coroutineName | Coroutine Thread |  mySQLConnectionReplied : $mySqlConnectionReplied")
                    MyLogger.v("$coroutineName | Coroutine Thread |  wait 0.5 more second")
                    Thread.sleep(500)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            MyLogger.v("$coroutineName | Coroutine Thread |  mySQLConnectionReplied : $mySqlConnectionReplied")
            if (mySqlConnectionOk) {
                MyLogger.v("$coroutineName | Coroutine Thread |  mySQLConnectionOk : $mySqlConnectionOk")

                // Loop to make sure that the MySQL thread has finished
                while (!myThreadFinished) {
                    try {
                        MyLogger.v("$coroutineName | Coroutine Thread |  myThreadFinished : $myThreadFinished")
                        MyLogger.v("$coroutineName | Coroutine Thread |  wait 0.5 seconds")
                        Thread.sleep(500)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
                MyLogger.v("$coroutineName | Coroutine Thread |  myThreadFinished : $myThreadFinished")
            } else {
                MyLogger.v("$coroutineName | Coroutine Thread | mySQLConnectionOk : $mySqlConnectionOk")
            }
            MyLogger.v("$coroutineName | Coroutine Thread | End")
        }
    }

    // Thread visant à mettre à jour les données MySQL du compte pour refleter les data app
    private fun executeThreadToUpdateSubscriptionData(subscriberID: Int, subscriptionEndDate: String,
                                                      subscriberLastLogin: String) {

        val mySqlSyncSqlRequest = "UPDATE `vpn_subscribers` " +
                "SET `subscription_end_date` = ?, " +
                "`last_login` = ? " +
                "WHERE (`subscriber_ID` = ?);"

        mySqlConnectionReplied = false
        mySqlConnectionOk = false
        myThreadFinished = false

        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                // Obtenir une connexion sql (read and write) à la base de donnée
                mySqlConnection = MySqlConnection.mySqlRwConnection()
                mySqlConnectionReplied = true

                if (mySqlConnection == null) { // On a pas pu se connecter au serveur sql
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : Error")
                } else { // Nous sommes bien connecté au serveur sql, prêt à executer des requetes tout en lecture/écriture
                    mySqlConnectionOk = true
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : Ok")

                    // On va metre à jour la data sur le serveur SQL
                    val statement = mySqlConnection!!.prepareStatement(mySqlSyncSqlRequest)
                    statement.setString(1, subscriptionEndDate)
                    statement.setString(2, subscriberLastLogin)
                    statement.setString(3, subscriberID.toString())
                    val rowsAffected = statement.executeUpdate()
                    MyLogger.v("$coroutineName | MySQL sync Thread | $rowsAffected row updated")
                    mySqlConnection!!.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                myThreadFinished = true
                mySqlConnection?.close()
            }
            myThreadFinished = true
        }
        executor.shutdown()
    }

}
