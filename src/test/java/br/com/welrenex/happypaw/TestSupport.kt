package br.com.welrenex.happypaw

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.fragment.app.Fragment
import br.com.welrenex.happypaw.activities.MainActivity
import br.com.welrenex.happypaw.services.LocationService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import placesapi.PlacesServer

/** What the host does for the app under Robolectric: the Places stand-in, the bound service, fixes. */
object Host {
    /** Near the stand-in's stores: four pet stores lie within 3 km of it, two beyond. */
    const val LAT = -23.5505
    const val LNG = -46.6333

    val server: PlacesServer by lazy {
        PlacesServer.start(0, "stubs/places/stores.json").also {
            System.setProperty("places.api", "http://127.0.0.1:${it.port()}")
        }
    }

    fun grantLocation() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /** Creates LocationService as Android does for bindService, then starts the launcher activity. */
    fun launch(): MainActivity {
        server
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(LocationService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, LocationService::class.java), service.onBind(Intent()))
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    fun sendFix(lat: Double = LAT, lng: Double = LNG) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            accuracy = 5f
            time = System.currentTimeMillis()
        })
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the app's background work has made [done] true. */
    fun waitFor(done: () -> Boolean) {
        repeat(500) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    fun MainActivity.screen(): Fragment =
        supportFragmentManager.findFragmentById(R.id.my_nav_host_fragment)!!.childFragmentManager.fragments[0]
}
