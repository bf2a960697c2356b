/*
 * Requests location updates as soon as it is created and removes them when destroyed. Clients bind
 * and get the instance through LocalBinder. Each update goes to every listener added through
 * addCustomLocationChangedEventListener and, while a map keeps it activated, to that map's
 * listener. One list serves both registration and delivery, so every add needs a matching remove,
 * or a departed client keeps receiving updates.
 */
package br.com.welrenex.happypaw.services

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.IBinder
import br.com.welrenex.happypaw.misc.Helpers
import com.google.android.gms.maps.LocationSource

/**
 * Bound service that asks the LocationManager for GPS and network fixes and hands each one to
 * the registered listeners and to the map that activated it as its LocationSource.
 */
class LocationService : Service(), LocationListener, LocationSource {

    interface OnLocationReceivedEventListener {
        fun onLocationReceived(location: Location)
    }

    inner class LocalBinder : Binder() {
        val service: LocationService
            get() = this@LocationService
    }

    private val binder = LocalBinder()
    private val listeners: MutableList<OnLocationReceivedEventListener> = ArrayList()
    private var mapListener: LocationSource.OnLocationChangedListener? = null

    override fun onCreate() {
        super.onCreate()
        // If permission is not yet held this requests nothing, and it only starts once
        // startRequestingLocationUpdates is called again.
        startRequestingLocationUpdates()
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onDestroy() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        super.onDestroy()
    }

    fun addCustomLocationChangedEventListener(listener: OnLocationReceivedEventListener) {
        listeners.add(listener)
    }

    fun removeCustomEventListener(listener: OnLocationReceivedEventListener) {
        listeners.remove(listener)
    }

    /**
     * Does nothing until a provider is on and the permission is granted; asking again only renews
     * the same request.
     */
    @SuppressLint("MissingPermission")
    fun startRequestingLocationUpdates() {
        if (Helpers.isLocationObtainable(this)) {
            val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                // Both providers call the same onLocationChanged, each at most once per 5000 ms
                // and 10 m of movement, so updates from either source can arrive interleaved.
                manager.requestLocationUpdates(provider, 5000L, 10f, this)
            }
        }
    }

    override fun onLocationChanged(location: Location) {
        // The loop runs over a copy, so a listener that removes itself during its callback cannot
        // break it with a ConcurrentModificationException.
        for (listener in listeners.toList()) {
            listener.onLocationReceived(location)
        }
        mapListener?.onLocationChanged(location)
    }

    override fun activate(listener: LocationSource.OnLocationChangedListener) {
        mapListener = listener
    }

    override fun deactivate() {
        mapListener = null
    }
}
