/*
 * Base activity that binds to LocationService while it lives and subscribes itself to location
 * updates, so subclasses only implement onLocationReceived. Binding starts in onCreate with
 * auto-create. When the binder arrives, the service is stored and this activity is added as
 * listener. onDestroy removes the listener and unbinds only when bound is set.
 */
package br.com.welrenex.happypaw.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.location.Location
import android.os.Bundle
import android.os.IBinder

import br.com.welrenex.happypaw.services.LocationService

abstract class LocationActivity : GoogleApiActivity(),
        LocationService.OnLocationReceivedEventListener {

    internal var locationService: LocationService? = null

    /**
     * Set from bindService's return value, so it can be true before onServiceConnected has stored
     * locationService.
     */
    internal var bound = false

    abstract override fun onLocationReceived(location: Location)

    private val locationServiceConn = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast expects LocationService's LocalBinder. Any other binder type throws here.
            val binder = service as LocationService.LocalBinder
            locationService = binder.service
            locationService?.addCustomLocationChangedEventListener(this@LocationActivity)
            bound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Only the flag is reset. locationService keeps its last reference.
            bound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!bound) {
            bound = bindService(Intent(this, LocationService::class.java)
                    .putExtra("callingClass", "LocationActivity"),
                    locationServiceConn,
                    Context.BIND_AUTO_CREATE
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (bound) {
            // The ?. skips removal when binding succeeded but the connection callback never
            // delivered the service.
            locationService?.removeCustomEventListener(this)
            unbindService(locationServiceConn)
            bound = false
        }
    }

}
