/*
 * Shows places as map markers, hides the markers whose names don't match the search text, and
 * opens a place's detail screen when its marker is tapped. onCreateView inflates a MapView and
 * asks for the map asynchronously. onMapReady then sets up the map, stores it and registers this
 * fragment with MainActivity for both places and location updates. onGetPlaces adds one marker per
 * Place with the Place as its tag. onGetLocation centres the camera once and then unregisters.
 * Every fragment lifecycle event is forwarded to the MapView by hand, and both activity listeners
 * are removed again in onDestroyView.
 */
package br.com.welrenex.happypaw.fragments

import android.app.SearchManager
import android.content.Context
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import br.com.welrenex.happypaw.R
import br.com.welrenex.happypaw.activities.MainActivity
import br.com.welrenex.happypaw.misc.PopupAdapter
import br.com.welrenex.happypaw.models.Place

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import java.util.ArrayList

class MyMapFragment : Fragment(), GoogleMap.OnMarkerClickListener, OnMapReadyCallback,
    MainActivity.OnGetPlacesListener, MainActivity.OnGetLocationListener {

    private val TAG = "MyMapFragment"

    private var mLocation: Location? = null
    /**
     * Null until onMapReady; the activity listeners are only added after it is set.
     */
    private var googleMap: GoogleMap? = null

    /**
     * Every marker added so far, each tagged with its Place. The search filter and marker clicks
     * rely on that tag. Each onGetPlaces call appends to this list, and nothing here clears it.
     */
    var markers: ArrayList<Marker> = arrayListOf()
        private set

    private var searchView: SearchView? = null
    private var queryTextListener: SearchView.OnQueryTextListener? = null

    override fun onGetPlaces(places: ArrayList<Place>) {
        googleMap?.run {
            for (p in places) {
                addMarker(
                    MarkerOptions().apply {
                        position(LatLng(p.lat, p.lng))
                        // For a place named "Rex Vet" at "Main St 5", the title reads "Rex Vet :
                        // Main St 5".
                        title("${p.name} : ${p.address}")
                        icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador))
                    }
                ).also { m ->
                    m.tag = p
                    markers.add(m)
                }
            }
        }
    }

    /**
     * The listener is removed first, so only the first location fix moves the camera; later fixes
     * reach the map through the activity's locationService, which is set as its location source.
     */
    override fun onGetLocation(location: Location) {
        (activity as? MainActivity)?.removeLocationListener(this)
        mLocation = location
        LatLng(mLocation!!.latitude, mLocation!!.longitude).also { pos ->
            googleMap!!.let {
                // The zoom is applied first and the move second, so the map centres on the
                // position at zoom level 13.
                it.moveCamera(CameraUpdateFactory.zoomTo(13.0f))
                it.moveCamera(CameraUpdateFactory.newLatLng(pos))
                it.setLocationSource((activity as MainActivity).locationService)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and the search field never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        val v: View? = inflater.inflate(R.layout.fragment_map, container, false)
        val mapView = v?.findViewById<MapView>(R.id.mapView)
        // MapView needs onCreate with the saved state before getMapAsync or any other lifecycle
        // call.
        mapView?.onCreate(savedInstanceState)
        mapView?.getMapAsync(this)
        return v
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search, menu)

        val activity = activity!!
        val searchManager = activity.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        menu.findItem(R.id.action_search)?.let {
            // The search item's action view is the SearchView that the filter listener is attached
            // to.
            searchView = it.actionView as SearchView
        }
        searchView?.run {
            setSearchableInfo(searchManager.getSearchableInfo(activity.componentName))

            queryTextListener = object : SearchView.OnQueryTextListener {
                // Submitting only logs the query; returning true consumes the event, so no search
                // activity is launched.
                override fun onQueryTextSubmit(query: String): Boolean {
                    Log.i("onQueryTextSubmit", query)
                    return true
                }

                // Case-insensitive substring match on each marker's Place name. Empty text matches
                // every name and shows all markers. For example, "pet" keeps "Happy Pet" and
                // "PetShop" visible and hides "Vet Clinic".
                override fun onQueryTextChange(newText: String): Boolean {
                    Log.i("onQueryTextChange", newText)
                    for (m in markers)
                        with(m.tag as Place) {
                            m.isVisible = name.toLowerCase().contains(newText.toLowerCase())
                        }
                    return true
                }
            }
            setOnQueryTextListener(queryTextListener)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Returning false leaves the search item to its default handling, so its action view
            // can expand.
            R.id.action_search -> {
                return false
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returning true consumes the click, so the map skips its default handling and the detail
     * screen opens instead.
     */
    override fun onMarkerClick(m: Marker): Boolean {
        val place = m.tag as Place
        (activity as MainActivity).loadDetailFragment(place, true)
        return true
    }

    override fun onMapReady(map: GoogleMap) {
        map.setInfoWindowAdapter(
            PopupAdapter(activity as Context, (activity as FragmentActivity).layoutInflater)
        )
        map.setPadding(0, 0, 0, 0)
        map.setOnMarkerClickListener(this)
        googleMap = map
        // Permissions
        try {
            // Throws SecurityException if location permission has not been granted; the map then
            // keeps working without the my-location layer.
            googleMap?.isMyLocationEnabled = true
        } catch (ignore: SecurityException) {
        }
        with(activity as MainActivity) {
            // Registration comes after googleMap is set, because both callbacks read it.
            addLocationListener(this@MyMapFragment)
            addPlacesEventListener(this@MyMapFragment)
        }
    }

    override fun onResume() {
        super.onResume()
        // MapView does not follow the fragment lifecycle by itself, so each event is passed on
        // explicitly, here and in the overrides below.
        requireView().findViewById<MapView>(R.id.mapView)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.mapView)?.onPause()
    }

    override fun onStart() {
        super.onStart()
        (activity as? MainActivity)?.findViewById<Toolbar>(R.id.toolbar)?.run {
            isVisible = true
        }
        requireView().findViewById<MapView>(R.id.mapView)?.onStart()
    }

    override fun onStop() {
        super.onStop()
        requireView().findViewById<MapView>(R.id.mapView)?.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listeners added in onMapReady, which runs once for each view, go with the view.
        (activity as? MainActivity)?.run {
            // Without this, the activity would keep calling into this fragment after its view and
            // map are gone.
            removeLocationListener(this@MyMapFragment)
            removePlacesEventListener(this@MyMapFragment)
        }
        view?.findViewById<MapView>(R.id.mapView)?.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        requireView().findViewById<MapView>(R.id.mapView)?.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        requireView().findViewById<MapView>(R.id.mapView)?.onSaveInstanceState(outState)
    }
} // END fragment
