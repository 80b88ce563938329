/*
 * Sets up this activity's global app state, a toolbar with a right-side drawer that lists VPN
 * servers, and eight fragment instances, then starts a loop on the main thread that checks
 * connectivity every 250 ms. When online, the loop shows mainFragment and, once per activity,
 * starts the version check and restores the saved subscriber from shared preferences. When
 * offline, it shows offlineFragment. After updateFragment is attached, the loop stops swapping
 * screens but keeps rescheduling itself until onDestroy removes it. Drawer clicks arrive through
 * clickedItem and go to changeServer only while mainFragment is attached.
 */
package net.cydelor.bestvpn

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import net.cydelor.bestvpn.data_layer.models.Server
import net.cydelor.bestvpn.data_layer.providers.external.coroutines.CheckVersionCoroutine
import net.cydelor.bestvpn.data_layer.providers.external.coroutines.UserPreviouslyLoggedCoroutine
import net.cydelor.bestvpn.data_layer.providers.internal.SharedPreference
import net.cydelor.bestvpn.data_layer.rep.VPNServers
import net.cydelor.bestvpn.domain_layer.DateTime
import net.cydelor.bestvpn.domain_layer.MyLogger
import net.cydelor.bestvpn.domain_layer.Network
import net.cydelor.bestvpn.ui_layer.adapter.ServerListRVAdapter
import net.cydelor.bestvpn.ui_layer.interfaces.ChangeServer
import net.cydelor.bestvpn.ui_layer.listeners.NavItemClickListener
import net.cydelor.bestvpn.ui_layer.ui.GuestFragment
import net.cydelor.bestvpn.ui_layer.ui.MainFragment
import net.cydelor.bestvpn.ui_layer.ui.OfflineFragment
import net.cydelor.bestvpn.ui_layer.ui.PaymentFragment
import net.cydelor.bestvpn.ui_layer.ui.PurchaseFragment
import net.cydelor.bestvpn.ui_layer.ui.UpdateFragment
import net.cydelor.bestvpn.ui_layer.ui.UserLoginFragment
import net.cydelor.bestvpn.ui_layer.ui.UserRegisterFragment

/**
 * Passed as the listener to ServerListRVAdapter, so a tap on a server row comes back through
 * clickedItem.
 */
class MainActivity : AppCompatActivity(), NavItemClickListener {

    /**
     * Each fragment is created once in startActivityInit and reused; replaceFragment and the loop
     * test these exact instances against supportFragmentManager.fragments, so they must not be
     * recreated elsewhere.
     */
    lateinit var guestFragment: GuestFragment
    lateinit var mainFragment: MainFragment
    private lateinit var offlineFragment: OfflineFragment
    lateinit var paymentFragment: PaymentFragment
    lateinit var purchaseFragment: PurchaseFragment
    lateinit var updateFragment: UpdateFragment
    lateinit var userLoginFragment: UserLoginFragment
    lateinit var userRegisterFragment: UserRegisterFragment

    lateinit var serverListRVAdapter: ServerListRVAdapter
    /**
     * Nullable, but clickedItem dereferences it with !!, so it must be set before a server is
     * picked while mainFragment is attached.
     */
    var changeServer: ChangeServer? = null

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so every loop run and fragment transaction below happens on it.
     */
    private val handler: Handler = Handler()
    private lateinit var checkNetworkLoop: Runnable
    /**
     * Starts false; while it is true, each loop run also logs the current signal level.
     */
    private var logNetworkLoop = false

    /**
     * Set by runOnlineInitProcesses so that its online start-up work runs only the first time the
     * loop sees a connection.
     */
    private var initialized = false

    private lateinit var toolbar: Toolbar
    private lateinit var toggle: ActionBarDrawerToggle
    private lateinit var menuRight: ImageButton
    private lateinit var drawer: DrawerLayout

    lateinit var servers: ArrayList<Server>
    lateinit var serverListRv: RecyclerView
    lateinit var legalTv: TextView

    private lateinit var fragContainer: FragmentContainerView
    /**
     * Replaced in startActivityInit by the eight created fragments, in declaration order.
     */
    private var myFragments = arrayOfNulls<Fragment>(8)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        startActivityInit()
    }



    /**
     * Fills the AppVar globals first, because the device check, the server list and the saved-user
     * lookup that follow read them.
     */
    private fun startActivityInit() {
        AppVar.myApp = application as App
        AppVar.myAppContext = applicationContext
        AppVar.preference = SharedPreference(AppVar.myAppContext)
        AppVar.filesDir = filesDir
        // A child that starts with a slash still resolves under filesDir, giving filesDir/ovpn;
        // mkdir creates only that last level, which works because filesDir already exists.
        AppVar.ovpnFilesDir = File(AppVar.filesDir, "/ovpn")
        if (!AppVar.ovpnFilesDir.exists()) AppVar.ovpnFilesDir.mkdir()

        // The lookup uses the app's own package name; if it throws NameNotFoundException, the
        // three version fields keep their previous values.
        try {
            val pInfo =
                AppVar.myAppContext.packageManager.getPackageInfo(AppVar.myAppContext.packageName, 0)
            AppVar.packageName = pInfo.packageName
            AppVar.appVerCode = pInfo.longVersionCode.toString()
            AppVar.appVerName = "${pInfo.versionName}"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }


        // Fills subscriberAndroidID before the loop starts, so
        // retrieveSavedUserDataUpdateUserLastLoginAndUpdateSqlDb can compare it with the stored
        // ID.
        manageDevice()


        //Set TOOLBAR & MENU > first drawerlayout, then initializer, listener and finally addDrawerListener
        with(MyLogger) {
            v("Main Thread | Best VPN app starts")
            v("Main Thread | User comes on MainActivity")
            v("Main Thread | Current log file: ${AppVar.dailyLogFilename}")
            v("Main Thread | Late init app vars initialized")
            v("Main Thread | Initialize GUI vars, rules and components")
        }

        //set the layout and the toolbar as action bar

        setContentView(R.layout.activity_main)

        // These lookups work only after setContentView has inflated activity_main.
        toolbar = findViewById(R.id.toolbar)
        legalTv = findViewById(R.id.legalTv)
        menuRight = findViewById(R.id.navbar_right)
        drawer = findViewById(R.id.drawer_layout)
        fragContainer = findViewById(R.id.nav_fragment_container_view)
        serverListRv = findViewById(R.id.serverListRv)
        // The list must be initialised before getServers; the adapter and clickedItem share this
        // same list, so an adapter position maps directly to an index in servers.
        VPNServers.initLocalServersList()
        servers = VPNServers.getServers()
        serverListRv.setHasFixedSize(true)
        serverListRv.layoutManager = LinearLayoutManager( AppVar.myAppContext)
        serverListRVAdapter = ServerListRVAdapter(servers, this)
        serverListRv.adapter = serverListRVAdapter

        guestFragment = GuestFragment()
        mainFragment = MainFragment()
        offlineFragment = OfflineFragment()
        paymentFragment = PaymentFragment()
        purchaseFragment = PurchaseFragment()
        updateFragment = UpdateFragment()
        userLoginFragment = UserLoginFragment()
        userRegisterFragment = UserRegisterFragment()

        myFragments = arrayOf(
            guestFragment, mainFragment, offlineFragment,
            paymentFragment, purchaseFragment, updateFragment, userLoginFragment, userRegisterFragment
        )

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Ties the toolbar's navigation icon to the drawer; addDrawerListener below keeps the
        // toggle informed as the drawer opens and closes.
        toggle = ActionBarDrawerToggle(
            this,
            drawer,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        MyLogger.v("Main Thread |  set GUI components onClick listeners: drawer, menuRight")


        // Lets links inside legalTv respond to taps.
        legalTv.movementMethod = LinkMovementMethod.getInstance()
        drawer.addDrawerListener(toggle)
        menuRight.setOnClickListener {
            toggleDrawer()
        }

        MyLogger.v("Main Thread | Run immediately the loop to manage internet status (online/offline) each 0.25 seconds")
        // Called last, after every view and fragment exists, because the first run can already add
        // a fragment into fragContainer.
        checkNetworkLoop()

    }


    /**
     * ANDROID_ID is read only while subscriberAndroidID is still empty, so a value already held is
     * kept; if the read throws, the exception is printed and the field stays as it was.
     */
    private fun manageDevice() {
        //Android ID
        if (AppVar.subscriberAndroidID == "") {
            try {
                AppVar.subscriberAndroidID = Settings.Secure.getString(
                    contentResolver,
                    Settings.Secure.ANDROID_ID
                )

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        MyLogger.v("Main Thread | Device ANDROID_ID : ${AppVar.subscriberAndroidID}")

        //Android phone specs
        MyLogger.v("Main Thread | Device BRAND & MODEL : ${Build.BRAND} ${Build.MODEL}")

    }

    // Opens the drawer, or closes it when open
    private fun toggleDrawer() {
        if (drawer.isDrawerOpen(GravityCompat.END)) { //sidebar END
            drawer.closeDrawer(GravityCompat.END)
        } else {
            drawer.openDrawer(GravityCompat.END)
        }

    }


    /**
     * Keeps the Runnable in a field so that onDestroy can cancel it. The first post has no delay,
     * so the first check runs as soon as the main looper reaches it after onCreate; each run then
     * reposts itself 250 ms later.
     */
    private fun checkNetworkLoop() {
        checkNetworkLoop = object : Runnable {
            override fun run() {

                if (logNetworkLoop) {
                    Log.v("EI-SC_LOOP", "Main Thread | loop: Internet signal = ${Network.checkSignalLevel()}")
                }

                //If CheckingVersion process reports lastApp vers, update fragment, don't change fragment anymore
                if (!supportFragmentManager.fragments.contains(updateFragment)) {

                    // Reached only while updateFragment is not attached, so the loop never
                    // replaces the update screen.
                    val currentSignal = Network.isOnline()


                    // While online, runOnlineInitProcesses is called on every loop run, and its
                    // initialized flag makes that cheap after the first time.
                    if (currentSignal) {
                        //user goes online
                        if (!supportFragmentManager.fragments.contains(mainFragment)) {
                            //show mainF
                            replaceFragment(mainFragment)
                            //log online user
                            if (supportFragmentManager.fragments.contains(offlineFragment)) {
                                // Commits are only scheduled, not run at once, so right after
                                // replaceFragment the offline fragment is still listed; that is
                                // what lets this message fire when the connection comes back.
                                MyLogger.v("Main Thread | Internet connection restored !!")
                            }
                        }
                        //run online on initial load processes
                        runOnlineInitProcesses()

                    } else if (!Network.isOnline()) {
                        // isOnline is queried a second time here; if that second call returns
                        // true, this run changes nothing.
                        if (!supportFragmentManager.fragments.contains(offlineFragment)) {
                            //show offlineF
                            MyLogger.v("Main Thread | No internet connection !")
                            replaceFragment(offlineFragment)
                        }
                    }

                }
                //loops each 0,25 sec
                handler.postDelayed(this, 250)
            }
        }
        handler.postDelayed(checkNetworkLoop, 0)
    }

    // Also called by the network loop and the coroutines while the app is in the background (its
    // state saved), so the transactions are committed allowing state loss
    fun replaceFragment(fragment: Fragment) {

        // Offline, update and main are root screens: all back stack entries are popped and every
        // other attached fragment is removed, then the target is shown or added without a back
        // stack entry. Any other fragment is stacked on top instead.
        if (arrayOf(offlineFragment, updateFragment, mainFragment).contains(fragment)) {
            //this short clean of all fragments on mainF (or on top of everything if update or offline frags)
            //make sure to re-toast back ok status and initial main interface
            for (i in 0 until supportFragmentManager.backStackEntryCount) {
                // Each call schedules one pop; the range is fixed at the count read once at loop
                // start, so all entries present then are popped.
                supportFragmentManager.popBackStack()
            }
            var fragmentTransaction = this.supportFragmentManager.beginTransaction()
            for (frag in supportFragmentManager.fragments) {
                if (frag != fragment) {
                    fragmentTransaction.remove(frag)
                    frag.onDestroy()
                }
            }
            fragmentTransaction.commitAllowingStateLoss()
            //then go to designated fragment
            fragmentTransaction = supportFragmentManager.beginTransaction()
            // The removals above are still pending, so this list reflects the state before them;
            // the target was never removed, so this test decides whether to show it or add it.
            if (supportFragmentManager.fragments.contains(fragment)) {
                fragmentTransaction.show(fragment)
                if (fragment == mainFragment) {
                    mainFragment.updateScreenDetails()
                    // When mainFragment comes up, the window resizes for the soft keyboard; the
                    // add branch sets the same mode.
                    this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            } else {
                fragmentTransaction.add(fragContainer.id, fragment)
                if (fragment == mainFragment) {
                    this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }
            fragmentTransaction.commitAllowingStateLoss()
            return
        }


        val fragmentTransaction =
            supportFragmentManager.beginTransaction()
        if (supportFragmentManager.fragments.contains(fragment)) {
            fragmentTransaction.show(fragment)
        } else {
            // Stacked under the name "eisc", so a back press pops it and returns to the screen
            // underneath.
            fragmentTransaction.add(fragContainer.id, fragment).addToBackStack("eisc")
        }
        fragmentTransaction.commitAllowingStateLoss()

    }

    /**
     * Marks the work as done right after starting both tasks; it does not wait for them to finish.
     */
    private fun runOnlineInitProcesses() {
        //if fragment & initialized process not already running
        if (!initialized) {
            MyLogger.v("Main Thread | Internet connection Ok !!")
            MyLogger.v("Main Thread | Launch priority online tasks: mySQL checkVersion + retrieveLoggedUser update")
            MyLogger.v("Main Thread | >>> Execute Coroutine : CheckVersion")
            CheckVersionCoroutine.checkAppVersion(this)
            MyLogger.v("Main Thread | Get local logged user or guest and proceed")
            retrieveSavedUserDataUpdateUserLastLoginAndUpdateSqlDb()
            initialized = true
            MyLogger.v("Main Thread | Best VPN app fully initialized")
        }

    }


    /**
     * The stored value must hold six pipe-separated fields in the order
     * id|androidId|mail|password|endDate|lastLogin, for example "5|a1|m|p|e|l" gives subscriberID
     * 5. A non-numeric first field makes toInt throw, and fewer than six fields makes the indexing
     * throw.
     */
    fun retrieveSavedUserDataUpdateUserLastLoginAndUpdateSqlDb() {

        val previouslySubscriber =
            AppVar.preference.getLoggedSubscriber().split("|")

        AppVar.subscriberID = previouslySubscriber[0].toInt()
        val previouslySubscriberAndroidID = previouslySubscriber[1]
        AppVar.subscriberMail = previouslySubscriber[2]
        AppVar.subscriberPassword = previouslySubscriber[3]
        AppVar.subscriptionEndDate = previouslySubscriber[4]
        AppVar.subscriberLastLogin = previouslySubscriber[5]

        // Refreshes the main screen with the loaded fields before the logged-in check, so a
        // guest's values are shown too.
        if (supportFragmentManager.fragments.contains(mainFragment)) {
            mainFragment.updateScreenDetails()
        }

        //case: logged user (ID distinct from 0)
        // >> same android_id           > save and show user data
        // >> different android_id      > don't save nor show user data
        if (AppVar.subscriberID != 0 && AppVar.subscriberAndroidID == previouslySubscriberAndroidID) { //logged user

            MyLogger.v("Main Thread | Local logged user retrieved > update userLastLogin and SQL DB")

            // Set only on this path; the guest branch leaves subscriberLogged unchanged.
            AppVar.subscriberLogged = true

            //work on dates

            //read LAST_LOGIN offline from shared preference:

            MyLogger.v("Main Thread |  userData retrieved, user last login was : GMT ${AppVar.subscriberLastLogin}")

            //get current GMT time as new last login
            AppVar.subscriberLastLogin = DateTime.onlineTime()
            // By this point subscriberLastLogin holds DateTime.onlineTime(), which replaced the
            // stored value logged just above.
            MyLogger.v("Main Thread |  user TimeZone: ${AppVar.subscriberTimeZone}")
            MyLogger.v("Main Thread |  GMT current time: ${AppVar.subscriberLastLogin}")

            //update user LAST LOGIN in shared preference
            MyLogger.v("Main Thread | >>> Update userData (last_login) in shared preference")

            // Rebuilt in the same six-field order that the split above parses, so the next launch
            // reads it back consistently.
            val userDataString =
                "${AppVar.subscriberID}|${AppVar.subscriberAndroidID}|${AppVar.subscriberMail}|${AppVar.subscriberPassword}|${AppVar.subscriptionEndDate}|${AppVar.subscriberLastLogin}"
            // password is masked in the log
            MyLogger.v("Main Thread |  userData string = ${AppVar.subscriberID}|${AppVar.subscriberAndroidID}|${AppVar.subscriberMail}|***|${AppVar.subscriptionEndDate}|${AppVar.subscriberLastLogin}")
            AppVar.preference.saveLoggedSubscriber(userDataString)
            MyLogger.v("Main Thread |  user data updated in Shared Preference")
            MyLogger.v("Main Thread | Update local logged user into SQL DB")

            // Runs only after the AppVar fields and the shared preference already hold the new
            // last login.
            UserPreviouslyLoggedCoroutine.updateSqlDb()
        } else {
            MyLogger.v("Main Thread | No user logged previously, let as guess")
            MyLogger.v("Main Thread |  nothing to save into SQL DB")
        }

    }

    /**
     * The drawer is open when a row is tapped, so toggleDrawer closes it. The server is forwarded
     * only while mainFragment is attached; otherwise the tap just closes the drawer.
     */
    override fun clickedItem(index: Int) {
        toggleDrawer()
        if (supportFragmentManager.fragments.contains(mainFragment)) {
            changeServer!!.newServer(servers[index])
        }

    }

    override fun onDestroy() {
        // Drops the pending loop run so that the Runnable stops rescheduling itself and no longer
        // touches this destroyed activity.
        handler.removeCallbacks(checkNetworkLoop)
        super.onDestroy()
    }


}
