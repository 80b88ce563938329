/*
 * Refreshes the VPN server list from a MySQL table, then starts downloading each listed server's
 * ovpn file. updateServersList launches a coroutine that shows a loading state on the main
 * fragment. It then blocks its own thread while a single-thread executor connects, queries and
 * rebuilds both VPNServers and the saved preference copy. The two threads share only the volatile
 * flags, which each run resets first. Once the worker finishes, the main thread refreshes the list
 * and the fragment; only after a successful query does it empty the ovpn folder and pass every
 * server's file name to SftpCoroutine.
 */
package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import java.sql.Connection
import java.util.concurrent.Executors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.cydelor.bestvpn.AppVar
import net.cydelor.bestvpn.MainActivity
import net.cydelor.bestvpn.data_layer.providers.external.MySqlConnection
import net.cydelor.bestvpn.data_layer.rep.VPNServers
import net.cydelor.bestvpn.domain_layer.MyLogger

object UpdateServersListCoroutine {

    /**
     * Set at the start of each launched coroutine, before the worker starts, so the worker's log
     * lines can read it.
     */
    private lateinit var coroutineName: String
    /**
     * Read and written only inside the worker task; it keeps the last connection opened, even
     * after closing.
     */
    private var mySqlConnection: Connection? = null
    @Volatile private var mySqlConnectionOk = false
    /**
     * True once the connection call has returned, even with null; it stays false if that call
     * throws.
     */
    @Volatile private var mySqlConnectionReplied = false
    @Volatile private var myThreadFinished = false

    fun updateServersList(myActivity: MainActivity) {
        // GlobalScope.launch runs on Dispatchers.Default, whose thread the blocking wait below
        // holds for the whole database round trip.
        GlobalScope.launch {
            coroutineName = "RetrieveServersList"
            MyLogger.v("$coroutineName | Coroutine Thread | Begin")
            withContext(Dispatchers.Main) {
                // Views change only while the main fragment is in the manager's list, so an update
                // started on another screen skips this step.
                if (myActivity.supportFragmentManager.fragments.contains(myActivity.mainFragment)) {
                    myActivity.mainFragment.logTv.text = "Updating servers' list ..."
                    myActivity.mainFragment.vpnBtn.isEnabled = false
                    myActivity.mainFragment.status("loading")
                }
            }

            // Blocks this thread with Thread.sleep rather than suspending, until the worker
            // reports it has finished.
            executeAndWaitMySqlThread()

            // The wait loop exits only once this flag is set, so this branch also runs when the
            // connection failed or the query threw: the list is then the one kept from before, and
            // only a successful query replaces the server files.
            if(myThreadFinished) {
                withContext(Dispatchers.Main) {
                    // Read on the main thread after the worker has finished, so the list is no
                    // longer being rebuilt.
                    myActivity.servers = VPNServers.getServers()
                    MyLogger.v("$coroutineName | Coroutine Thread | VPNServers.servers")
                    MyLogger.v("$coroutineName | Coroutine Thread | Servers list: ${VPNServers.getServers()}")
                    myActivity.serverListRv.adapter?.notifyDataSetChanged()
                    if (myActivity.supportFragmentManager.fragments.contains(myActivity.mainFragment)) {
                        myActivity.mainFragment.updateSelectedServer()
                        myActivity.mainFragment.logTv.text =
                            if (mySqlConnectionOk) "Servers' list updated" else "Servers' list not updated"
                        myActivity.mainFragment.vpnBtn.isEnabled = true
                        myActivity.mainFragment.status("disconnected")
                    }

                    if (mySqlConnectionOk) {
                        // listFiles gives null when the folder is missing or unreadable, and the
                        // safe call then skips deletion; old files go before the new ones are
                        // requested.
                        AppVar.ovpnFilesDir.listFiles()?.forEach{ it.delete() }
                        val dlFileList : ArrayList<String> = arrayListOf()
                        VPNServers.getServers().forEach {
                            dlFileList.add(it.oVpnFile)
                            MyLogger.v("$coroutineName | Coroutine Thread | adding ${it.oVpnFile} to DL list")
                        }
                        MyLogger.i("$coroutineName | Coroutine Thread | files to DL : $dlFileList")
                        SftpCoroutine.mySFTPCoroutine(dlFileList, myActivity)
                    }
                }
            }
            MyLogger.v("$coroutineName | Coroutine Thread | End")
        }
    }

    private fun executeWhileMySqlConnection() {
        // Columns are read by name, so the table must have all nine; getString gives null for a
        // SQL NULL.
        mySqlConnection!!.prepareStatement("SELECT * FROM `vpn_servers`").executeQuery().apply {
            // Both the persisted and in-memory lists are emptied only once the query has answered,
            // so a failed update keeps them, and rows added by the query start from the local list only.
            AppVar.preference.clearServers()
            VPNServers.getServers().clear()
            VPNServers.initLocalServersList()
            while (this.next()) {
                VPNServers.addServer(
                        this.getString("server_ID"),
                        this.getString("server_location"),
                        this.getString("server_flag_url"),
                        this.getString("server_ovpn_file"),
                        this.getString("server_ovpn_username"),
                        this.getString("server_ovpn_password"),
                        this.getString("server_minimum_speed"),
                        this.getString("server_availability_url"),
                        this.getString("server_availability")
                )
            }
        }
        MyLogger.v("$coroutineName | MySQL sync Thread | VPNServers.servers.clear()")
        MyLogger.v("$coroutineName | MySQL sync Thread | Servers list: " + VPNServers.getServers())
        AppVar.preference.saveServers()
    }

    // MySQL Thread
    private fun executeMySqlThread() {
        // Reset before the task is submitted; otherwise a finished flag left true by an earlier
        // run would let the waiter exit at once with the old list.
        mySqlConnectionReplied = false
        mySqlConnectionOk = false
        myThreadFinished = false
        // A new executor per run; shutdown lets the one submitted task finish, then lets its
        // thread end.
        val executeService = Executors.newSingleThreadExecutor()
        executeService.execute {
            try {
                mySqlConnection = MySqlConnection.mySqlRoConnection()
                mySqlConnectionReplied = true
                if (mySqlConnection == null) {
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : Error")
                } else {
                    mySqlConnectionOk = true
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : Ok")
                    executeWhileMySqlConnection()
                    // If close throws, the catch marks the run as not ok even though the list was
                    // already replaced and saved.
                    mySqlConnection!!.close()
                    MyLogger.v("$coroutineName | MySQL sync Thread | MySQL server connection : closed")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                mySqlConnectionOk = false
                myThreadFinished = true
                mySqlConnection?.close()
            }
            // Runs after both the normal path and the caught path.
            myThreadFinished = true
        }
        executeService.shutdown()
    }

    // MySQL Thread wait method
    private fun executeAndWaitMySqlThread(){
        // Start MySQL Thread
        MyLogger.v("$coroutineName | Coroutine Thread | startThread: executeMySqlThread()")
        executeMySqlThread()
        try {
            // Wait the thread to fail or finish
            MyLogger.v("$coroutineName | Coroutine Thread | waitThread: 0.5 seconds")
            // Example: a worker that finishes at 1.2 s is seen at the third check, at 1.5 s, after
            // this sleep and two loop sleeps; checks fall on half-second steps.
            Thread.sleep(500)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        // While the thread is neither failed or finished, wait
        while (!myThreadFinished) {
            // Both branches of each test log the same line with the flag's current value; the
            // branches affect only logging, never the flow.
            if (!mySqlConnectionReplied){
                MyLogger.v("$coroutineName | Coroutine Thread | checkThread: mySQLConnectionReplied : $mySqlConnectionReplied")
            } else {
                MyLogger.v("$coroutineName | Coroutine Thread | checkThread: mySQLConnectionReplied : $mySqlConnectionReplied")
                if (!mySqlConnectionOk) {
                    MyLogger.v("$coroutineName | Coroutine Thread | checkThread: mySQLConnectionOk : $mySqlConnectionOk")
                } else {
                    MyLogger.v("$coroutineName | Coroutine Thread | checkThread: mySQLConnectionOk : $mySqlConnectionOk")
                }
            }
            MyLogger.v("$coroutineName | Coroutine Thread | checkThread: myThreadFinished : $myThreadFinished")
            MyLogger.v("$coroutineName | Coroutine Thread | waitThread: 0.5 more second")
            Thread.sleep(500)
        }

        // When the thread is finished or failed it leaves the while loop, so it's finished or failed.
        MyLogger.v("$coroutineName | Coroutine Thread | checkThread: myThreadFinished : $myThreadFinished")
        // Logged once more after the loop, so the final state of the other two flags is recorded.
        if (!mySqlConnectionReplied){
            MyLogger.v("$coroutineName | Coroutine Thread | checkThread: mySQLConnectionReplied : $mySqlConnectionReplied")
        } else {
            MyLogger.v("$coroutineName | Coroutine Thread | checkThread: mySQLConnectionReplied : $mySqlConnectionReplied")
            if (!mySqlConnectionOk) {
                MyLogger.v("$coroutineName | Coroutine Thread | checkThread: mySQLConnectionOk : $mySqlConnectionOk")
            } else {
                MyLogger.v("$coroutineName | Coroutine Thread | checkThread: mySQLConnectionOk : $mySqlConnectionOk")
            }
        }
    }
}
