/*
 * Checks whether the installed app meets a minimum version code stored in MySQL, and forces the
 * update screen if it does not. checkAppVersion launches a GlobalScope coroutine, which calls
 * executeAndWaitMySqlThread. That method starts a single-thread executor task that opens a
 * read-only connection and stores the queried value in minVerCode. It then polls the volatile
 * flags every 500 ms until the task reports it has finished. All state lives in this object's
 * fields, so overlapping checks share the same flags and value.
 */
package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.cydelor.bestvpn.AppVar
import net.cydelor.bestvpn.MainActivity
import net.cydelor.bestvpn.data_layer.providers.external.MySqlConnection
import net.cydelor.bestvpn.domain_layer.MyLogger

object CheckVersionCoroutine {

    /**
     * Set at the start of each coroutine and used as the log prefix. Calling
     * executeAndWaitMySqlThread before checkAppVersion has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var coroutineName: String;

    // MySQL provider
    @Volatile private var mySqlConnectionReplied = false    // process returned info
    /**
     * Becomes true only when a non-null connection was obtained. It is reset to false if the
     * worker throws.
     */
    @Volatile private var mySqlConnectionOk = false
    /**
     * Exit condition of the polling loop in executeAndWaitMySqlThread.
     */
    @Volatile var myThreadFinished = false                // check mySqlThread execution
    private var mySqlConnection: Connection? = null
    /**
     * Concatenation of app_minVerCode over all matching rows. It is empty when no row matches.
     */
    @Volatile var minVerCode:String = ""

        // ************************************************************************************
    // CheckAppVersion === Starting point for controlling the appVerCode of the current app
    // ************************************************************************************
    fun checkAppVersion(myActivity: MainActivity) {

        GlobalScope.launch {

            coroutineName = "CheckVersion"
            MyLogger.v("$coroutineName | Coroutine Thread | Begin")

            executeAndWaitMySqlThread()

            var checkVersion = "retry"
            // A failed connection or query leaves mySqlConnectionOk false, and no matching row
            // leaves minVerCode empty: both retry instead of parsing a missing or stale value.
            if (mySqlConnectionOk && minVerCode != "") {
                MyLogger.v("$coroutineName | Coroutine Thread | Done: minVerCode $minVerCode appVerCode ${AppVar.appVerCode}")
                checkVersion = when {
                    // Both codes are compared as integers. For example, an appVerCode of "9" and a
                    // minVerCode of "10" give 9 < 10, so the result is "update", whereas a plain
                    // string comparison would order "9" after "10". A non-numeric value makes
                    // parseInt throw NumberFormatException.
                    Integer.parseInt(AppVar.appVerCode) < Integer.parseInt(minVerCode) -> "update"
                    else -> "ok"
                }
            }

            when (checkVersion) {
                "update" -> {
                    MyLogger.v("$coroutineName | Coroutine Thread | This app is not up to date !! > Update screen forced")
                    // replaceFragment touches the UI, so it is switched onto the main thread.
                    withContext(Dispatchers.Main) {
                        myActivity.replaceFragment(myActivity.updateFragment)
                    }
                }
                "ok" -> MyLogger.v("$coroutineName | Coroutine Thread | This app is up to date, nothing more to do !!")
                "retry" -> {
                    MyLogger.v("$coroutineName | Coroutine Thread | CheckVersion returned : retry")
                    // Each retry launches a fresh coroutine that runs the whole check again. There
                    // is no retry limit, so this repeats for as long as the database stays
                    // unreachable or the row is missing.
                    checkAppVersion(myActivity)
                }
            }

            MyLogger.v("$coroutineName | Coroutine Thread | End")
        }
    }

    private fun executeWhileMySqlConnection() {


        // The package name is bound as a parameter on the next lines rather than pasted into the
        // SQL text.
        val mySQLQuery = "SELECT * FROM `apps_versions` WHERE `app_packageName` = ?"
        val statement : PreparedStatement = mySqlConnection!!.prepareStatement(mySQLQuery)
        statement.setString(1, AppVar.packageName)
        val resultSet : ResultSet = statement.executeQuery()

        val dbSrvData = StringBuilder("")
        // If several rows match, their values are joined together. For example, "10" and "12"
        // would become "1012".
        while (resultSet.next()) {
            dbSrvData.append(resultSet.getString("app_minVerCode"))
        }

        // Written before the worker sets myThreadFinished, so the waiting coroutine reads the new
        // value once its loop ends.
        minVerCode = dbSrvData.toString()

        MyLogger.v("$coroutineName | MySQL sync Thread | MySQL DB minVerCode : $minVerCode")
    }

    // ********************************************************
    // executeMySqlThread : SubThread to access to the MySQL DB
    // ********************************************************
    private fun executeMySqlThread() {
        // Flags are cleared before the task starts, so true values left over from a previous run
        // cannot end the wait early.
        mySqlConnectionReplied = false
        mySqlConnectionOk = false
        myThreadFinished = false

        // A new executor is created on every call. The shutdown at the end lets the submitted task
        // run to completion and then releases the thread.
        val myThread = Executors.newSingleThreadExecutor()
        myThread.execute {
        try {
                mySqlConnection = MySqlConnection.mySqlRoConnection()

                // Set even when the connection is null, because it only records that the connect
                // attempt has returned.
                mySqlConnectionReplied = true

                if(mySqlConnection == null) {
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : Error");
                } else {
                    mySqlConnectionOk = true

                MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : Ok");

                executeWhileMySqlConnection()

                mySqlConnection!!.close();
            }
        } catch (e : Exception) {
            e.printStackTrace()
            mySqlConnectionOk = false
            myThreadFinished = true
            mySqlConnection?.close()
        }
        myThreadFinished = true
        }
        myThread.shutdown()
    }

    // *****************************************
    // executeAndWaitMySqlThread : executeThread and other actions
    // *****************************************
    fun executeAndWaitMySqlThread() {
        MyLogger.v("$coroutineName | Coroutine Thread | startThread: executeMySqlThread()");
        executeMySqlThread()

        try {
            MyLogger.v("$coroutineName | Coroutine Thread | waitThread: 0.5 seconds")
            // Initial half-second wait before the flags are first inspected.
            Thread.sleep(500)
        } catch (e : InterruptedException) {
            e.printStackTrace()
        }

        // Uses Thread.sleep rather than delay, so the coroutine's worker thread stays blocked
        // until the database task finishes.
        while (!myThreadFinished) {
            if(!mySqlConnectionReplied) {
                MyLogger.v("$coroutineName | Coroutine Thread | checkThread: mySQLConnectionReplied : $mySqlConnectionReplied")
            } else {
                MyLogger.v("$coroutineName | Coroutine Thread | checkThread: mySQLConnectionReplied : $mySqlConnectionReplied")
                if (mySqlConnectionOk) {
                    MyLogger.v("$coroutineName | Coroutine Thread | checkThread: mySQLConnectionOk : $mySqlConnectionOk")
                } else {
                    MyLogger.v("$coroutineName | Coroutine Thread | checkThread: mySQLConnectionOk : $mySqlConnectionOk")
                }
            }
            MyLogger.v("$coroutineName | Coroutine Thread | checkThread: myThreadFinished : $myThreadFinished")

            MyLogger.v("$coroutineName | Coroutine Thread | waitThread: 0.5 more second")
            Thread.sleep(500)
        }

        MyLogger.v("$coroutineName | Coroutine Thread | checkThread: myThreadFinished : $myThreadFinished")
        // Only logs the final flag values. Callers read mySqlConnectionOk and minVerCode directly.
        if(!mySqlConnectionReplied) {
            MyLogger.v("$coroutineName | Coroutine Thread | checkThread: mySQLConnectionReplied : $mySqlConnectionReplied")
        } else {
            MyLogger.v("$coroutineName | Coroutine Thread | checkThread: mySQLConnectionReplied : $mySqlConnectionReplied")
            if (mySqlConnectionOk) {
                MyLogger.v("$coroutineName | Coroutine Thread | checkThread: mySQLConnectionOk : $mySqlConnectionOk")
            } else {
                MyLogger.v("$coroutineName | Coroutine Thread | checkThread: mySQLConnectionOk : $mySqlConnectionOk")
            }
        }
    }
}
