/*
 * Plays the host's part for tests under Robolectric. It starts the local Places server and points
 * the places.api property at it, and hands MainActivity a LocationService when the activity binds.
 * It also grants or denies permissions, feeds GPS updates, answers the sign-in screen and runs the
 * main looper. launch and finish pair up around every test, and the other calls assume an activity
 * that launch started. Updates go through the shadow LocationManager, so they reach the app only
 * after LocationService has requested them.
 */
package br.com.welrenex.happypaw

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.fragment.app.Fragment
import br.com.welrenex.happypaw.activities.MainActivity
import br.com.welrenex.happypaw.services.LocationService
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration
import placesapi.PlacesServer

/** What the host does for the app under Robolectric: the Places stand-in, the bound service, fixes. */
object Host {
    /** Near the stand-in's stores: four pet stores lie within 3 km of it, three beyond. */
    const val LAT = -23.5505
    const val LNG = -46.6333

    /**
     * Being lazy, the server starts once per process, on first use. Port 0 lets the system pick a
     * free port, which is then written into places.api for the app to read.
     */
    val server: PlacesServer by lazy {
        PlacesServer.start(0, "stubs/places/stores.json").also {
            System.setProperty("places.api", "http://127.0.0.1:${it.port()}")
        }
    }

    /**
     * Every launched controller, in order. Tests use the last one to drive lifecycle steps, and
     * finish tears all of them down.
     */
    val launched = ArrayList<ActivityController<MainActivity>>()
    /**
     * Set by the default handler when any thread dies, and rethrown by finish.
     */
    private var crash: Throwable? = null

    /**
     * Grants only fine location, on the application shadow, so an activity launched afterwards
     * already holds it.
     */
    fun grantLocation() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /** Creates LocationService as Android does for bindService, then starts the launcher activity. */
    fun launch(): MainActivity {
        // Reading server forces the lazy start before the activity can send any request.
        server
        // As on a device, an exception that reaches the main thread's handler ends the run, and one
        // that ends a background thread fails the test in finish().
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        val app = RuntimeEnvironment.getApplication()
        // Creating the service requests updates at once if permission is already held. Registering
        // its binder means the activity's bindService receives this very instance.
        val service = Robolectric.buildService(LocationService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, LocationService::class.java), service.onBind(Intent()))
        // setup runs create, start, post-create, resume and visible, so the activity is fully on
        // screen when returned.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        launched.add(controller)
        idle()
        return controller.get()
    }

    /** Stops what a test launched, so the one FirebaseAuth of the process keeps no old listener. */
    fun finish() {
        launched.forEach { it.pause().stop().destroy() }
        launched.clear()
        FirebaseAuth.getInstance().signOut()
        // crash is cleared before it is thrown, so the next test starts without it.
        crash?.let { crash = null; throw it }
    }

    /** Answers the activity's last permission request as the system's dialog does. */
    fun answerPermissions(act: Activity, granted: Boolean) {
        val request = shadowOf(act).lastRequestedPermission
        // The grant is recorded before the result is dispatched, so permission checks inside the
        // callback already see it.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Calls the activity's dispatch method with the extras a system permission dialog returns:
        // the names asked for and one equal result per name.
        ReflectionHelpers.callInstanceMethod<Unit>(act, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.java, request.requestCode),
            ClassParameter.from(Intent::class.java, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })))
        idle()
    }

    /** A fix from the GPS provider, some seconds after the last one as the device sends them. */
    fun sendFix(lat: Double = LAT, lng: Double = LNG) {
        // Moves the looper clock 10 s on, past the 5000 ms interval the service asks for, and runs
        // whatever was due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            accuracy = 5f
            time = System.currentTimeMillis()
            // Provider, accuracy, time and elapsed realtime are all set, so the Location counts as
            // complete.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    /** Signs in through the login screen's button, the sign-in screen answering with one account. */
    fun signIn(act: MainActivity, token: String) {
        // The sign-in button is on the login screen, so the test navigates there first.
        act.findViewById<BottomNavigationView>(R.id.nvView)!!.selectedItemId = R.id.loginFragment
        idle()
        act.findViewById<View>(R.id.sign_in_button)!!.performClick()
        val request = shadowOf(act).nextStartedActivityForResult
        // The activity started for result is the sign-in screen. Answering RESULT_OK with an ID
        // token, name and email gives one signed-in account.
        shadowOf(act).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra(GoogleSignInAccount.EXTRA_ID_TOKEN, token)
            .putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, "Ana Lima")
            .putExtra(GoogleSignInAccount.EXTRA_EMAIL, "ana@example.com"))
        idle()
    }

    /** Runs [block] while the stand-in answers every request with 404, then gives its requests time. */
    fun withFailingRequests(block: () -> Unit) {
        val base = System.getProperty("places.api")
        // Adding a path segment to the base sends every request to a path the server does not
        // have, so each gets 404. finally restores the base even if block throws.
        System.setProperty("places.api", "$base/gone")
        try {
            block()
            // The pause lets background requests started inside block finish while the base is
            // still broken.
            Thread.sleep(300)
        } finally {
            System.setProperty("places.api", base)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the app's background work has made [done] true. */
    fun waitFor(done: () -> Boolean) {
        // Polls up to 1000 times with 10 ms sleeps, roughly ten seconds plus idle time. Between
        // checks it runs main-looper tasks posted by background threads, and it throws
        // AssertionError if done never becomes true.
        repeat(1000) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * The nav host fragment's child manager holds the current destination as its first fragment.
     */
    fun MainActivity.screen(): Fragment =
        supportFragmentManager.findFragmentById(R.id.my_nav_host_fragment)!!.childFragmentManager.fragments[0]
}
