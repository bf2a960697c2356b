/*
 * MainActivity hosts the bottom-navigation screens and a banner ad, and gates startup on location
 * permission, then Google Play Services, then enabled location providers, before location updates
 * start. Each location from LocationActivity is stored, pushed to registered location listeners
 * and to a map through LocationSource. The first location also starts a single background
 * nearby-search request. Its results become Place objects with distances in kilometres, which are
 * then broadcast to place listeners on the main thread. While the activity is started, a Firebase
 * auth listener copies the signed-in profile into user and merges its favourites with the
 * database.
 */
package br.com.welrenex.happypaw.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.navigation.Navigation
import androidx.navigation.ui.NavigationUI

import br.com.welrenex.happypaw.R
import br.com.welrenex.happypaw.fragments.DetailFragment
import br.com.welrenex.happypaw.misc.Helpers
import br.com.welrenex.happypaw.misc.Http
import br.com.welrenex.happypaw.models.Place
import br.com.welrenex.happypaw.models.User

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.maps.LocationSource
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import com.google.maps.android.SphericalUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONException

import java.io.IOException

import unnamed.HAS_LOCATION_PERMISSION_CODE
import unnamed.LOCATION_PERMISSION
import unnamed.PLACES_API
import unnamed.PLAY_STORE_UPDATE_CODE
import unnamed.RC_SIGN_IN

/**
 * Implementing LocationSource lets a map use this activity as its location provider, so the map
 * gets the same fixes as the registered listeners.
 */
class MainActivity : LocationActivity(),
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationSource{

    private val TAG = "MainActivity"

    /**
     * The auth listener fills or clears the fields of this one object rather than replacing it, so
     * references held elsewhere see the changes.
     */
    var user : User = User()

    /**
     * Null until the first fix arrives; while null, broadcastLocation sends nothing.
     */
    internal var mLocation: Location? = null

    /**
     * Filled from a background coroutine by callGetPlacesTask and read by broadcastPlaces and
     * syncUserWithDB.
     */
    internal var places : ArrayList<Place> = ArrayList()
    private val placeListeners: MutableList<OnGetPlacesListener> = ArrayList()
    private val locationListeners: MutableList<OnGetLocationListener> = ArrayList()
    private var mGoogleMapListener: LocationSource.OnLocationChangedListener? = null

    /**
     * mLocation must be set before callGetPlacesTask, because the fetch reads it for the query
     * centre and for every distance.
     */
    override fun onLocationReceived(l: Location) {
        mLocation = l

        callGetPlacesTask()
        broadcastLocation()
    }

    /**
     * The listener is inserted at index 0, so the newest is notified first, and it gets the
     * current location at once instead of waiting for the next fix.
     */
    fun addLocationListener(locationListener: OnGetLocationListener) {
        this.locationListeners.add(0, locationListener)
        this.broadcastLocation()
    }

    fun removeLocationListener(locationListener: OnGetLocationListener) : Boolean {
        return this.locationListeners.remove(locationListener)
    }

    /**
     * The new listener gets the list right away, which may still be empty if the fetch has not
     * finished.
     */
    fun addPlacesEventListener(eventListener: OnGetPlacesListener) {
        this.placeListeners.add(0, eventListener)
        this.broadcastPlaces()
    }

    fun removePlacesEventListener(eventListener: OnGetPlacesListener) : Boolean {
        return this.placeListeners.remove(eventListener)
    }

    /**
     * Passes the shared list itself, so a listener holding it also sees places added later.
     */
    internal fun broadcastPlaces() {
        for (listener in this.placeListeners) {
            listener.onGetPlaces(this.places)
        }
    }

    private fun broadcastLocation() {
        when (mLocation) {
            null -> {}
            else -> {
                // Iterating over a toList() snapshot keeps the loop intact if a listener removes
                // itself inside onGetLocation.
                for (listener in this.locationListeners.toList()) {
                    listener.onGetLocation(mLocation!!)
                }

                mGoogleMapListener?.onLocationChanged(mLocation!!)
            }
        }
    }

    /**
     * The map calls this when it starts using the source; it gets the current fix immediately and
     * then every later one.
     */
    override fun activate(listener: LocationSource.OnLocationChangedListener) {
        mGoogleMapListener = listener
        broadcastLocation()
    }

    override fun deactivate() {

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code matches the request in onCreate. Only the first grant result is checked.
        if (requestCode == HAS_LOCATION_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPlayServices()
            }
            else {
                // A rationale is allowed only if the user denied without choosing not to be asked
                // again; in that case a persistent snackbar explains and the request repeats,
                // otherwise startup stops here.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, LOCATION_PERMISSION[0])) {
                    val rootLayout = this.findViewById<View>(android.R.id.content)
                    Snackbar.make(rootLayout,
                            getString(R.string.need_permissions),
                            Snackbar.LENGTH_INDEFINITE).show()

                    ActivityCompat.requestPermissions(this,
                            LOCATION_PERMISSION,
                            HAS_LOCATION_PERMISSION_CODE)
                }
            }
        }
    }

    /**
     * The dialog's OK button opens the system location settings, but updates are requested whether
     * or not a provider is enabled; locationService comes from LocationActivity and may be null.
     */
    private fun checkLocationProvidersEnabled() {
        if (!Helpers.isGpsOrNetworkEnabled(this)) {
            val builder = AlertDialog.Builder(this)

            builder.setMessage(this.resources
                    .getString(R.string.gps_network_not_enabled))

            builder.setPositiveButton(this.resources
                    .getString(R.string.ok)) { dialog, which ->
                this@MainActivity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }

            builder.show()
        }

        locationService?.let {  it.startRequestingLocationUpdates() }
    }

    /**
     * This is the middle step of startup: success moves on to the provider check, a resolvable
     * error blocks with a dialog, and an unsupported device closes the activity.
     */
    private fun checkPlayServices() {
        val googleApi = GoogleApiAvailability.getInstance()
        val result = googleApi.isGooglePlayServicesAvailable(this)

        if (result != ConnectionResult.SUCCESS) {
            if (googleApi.isUserResolvableError(result)) {

                // The error dialog is shown again whenever it gets cancelled
                googleApi.getErrorDialog(this, result,
                        PLAY_STORE_UPDATE_CODE).run {
                    show()
                    setOnCancelListener { show() }
                }

            } else {
                Log.i("tag", "This device is not supported.")
                finish()
            }
        }
        else {
            checkLocationProvidersEnabled()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RC_SIGN_IN identifies the Google sign-in result. A missing intent or a failed result is
        // ignored.
        if (requestCode == RC_SIGN_IN) {
            data?.let {
                val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
                if (result.isSuccess) {
                    val account = result.signInAccount!!
                    firebaseAuthWithGoogle(account)
                }
            }
        }
    }

    /**
     * Exchanges the Google ID token for a Firebase credential; a successful sign-in is picked up
     * by mAuthListener, which fires on auth state changes.
     */
    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) : Task<AuthResult> {
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        return mAuth.signInWithCredential(credential).addOnCompleteListener(this) { task ->
            if (!task.isSuccessful) {
                Toast.makeText(this@MainActivity, "Authentication failed.",
                        Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Copies the Firebase profile onto user, then reads that user's database node once to merge
     * favourites.
     */
    private fun syncUserWithDB(user : User, firebaseUser: FirebaseUser) {
        user.uid = firebaseUser.uid
        user.name = firebaseUser.displayName
        user.picUrl = firebaseUser.photoUrl?.toString()
        user.email = firebaseUser.email

        mFirebaseRef.child("users").child(user.uid).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Database favourites go in first and local ones second, so local values win on a
                // shared key. For example, {a:true,b:false} merged with local {b:true} gives
                // {a:true,b:true}. A favs node that is not a map counts as empty.
                val firebaseFavs = dataSnapshot.child("favs").value as? HashMap<String, Boolean> ?: HashMap()
                val localFavs = user.favs ?: HashMap()
                val concat = HashMap<String, Boolean>()
                concat.putAll(firebaseFavs)
                concat.putAll(localFavs)

                user.favs = concat
                mFirebaseRef.child("users/${user.uid}/favs").setValue(user.favs)

                // Only marks places as favourites and never clears the flag; places loaded after
                // this are flagged in callGetPlacesTask instead.
                for (place in places) {
                    if (user.hasFav(place.placeId)) {
                        place.isFavorite = true
                    }
                }

            }

            // On a cancelled read the profile fields stay set but favourites are neither merged
            // nor written.
            override fun onCancelled(databaseError: DatabaseError) { }
        })
    }

    private fun getToLatLng(location: Location): LatLng {
        return LatLng(location.latitude, location.longitude)
    }

    /**
     * Lazy, so the database instance is obtained only on first use.
     */
    internal val mFirebaseRef by lazy { FirebaseDatabase.getInstance().reference }

    private val mAuth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Runs when registered in onStart and on each sign-in or sign-out. Sign-out clears only the
     * profile fields, so favourites gathered locally survive.
     */
    private var mAuthListener: FirebaseAuth.AuthStateListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
        val user = firebaseAuth.currentUser
        if (user != null) {
            syncUserWithDB(this.user, user)
        } else {
            this.user.uid = null
            this.user.picUrl = null
            this.user.email = null
            this.user.name = null
        }
    }

    /**
     * Missing permission leads through onRequestPermissionsResult, while an existing grant goes
     * straight to checkPlayServices; both paths end in checkLocationProvidersEnabled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        if (!Helpers.hasPermissions(this, LOCATION_PERMISSION)) {
            ActivityCompat.requestPermissions(this,
                    LOCATION_PERMISSION,
                    HAS_LOCATION_PERMISSION_CODE)
        }
        else {
            checkPlayServices()
        }

        val mAdView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder()
                .addTestDevice("462113A490872F8B0431271E68EED2E6")
                .addTestDevice("F6EBFC45A2A032E486B1D5C09555CAA9")
                .addTestDevice("88E54A99CFF7612A8A96C8E32BA2CA78")
                .addTestDevice("44E2BC9D267F432AC9A30C79DEC5F1DC")
                .build()

        mAdView.loadAd(adRequest)

        val navView = findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.nvView)
        val navController = Navigation.findNavController(this, R.id.my_nav_host_fragment)

        // Bottom navigation item selection drives the destinations of the nav host fragment.
        NavigationUI.setupWithNavController(navView, navController)
    }

    public override fun onStart() {
        super.onStart()
        // The auth listener is active only between onStart and onStop, so sign-in changes while
        // stopped are seen when it is added again.
        mAuth.addAuthStateListener(mAuthListener)
    }

    public override fun onStop() {
        super.onStop()
        mAuth.removeAuthStateListener(mAuthListener)
    }

    fun loadDetailFragment(place : Place, startExpanded : Boolean) {
        // The detail view is shown as a dialog fragment on top of the current screen.
        val frag = DetailFragment()

        var args = Bundle()

        args.putParcelable(DetailFragment.ARG_PLACE, place)

        // When false, the ARG_START_EXPANDED key is left out of the arguments.
        if (startExpanded) {
            args.putBoolean(DetailFragment.ARG_START_EXPANDED, true)
        }

        frag.arguments = args

        frag.show(supportFragmentManager, frag.tag)
    }

    /**
     * Set on the main thread before launching, so only the first fix starts a fetch. Later fixes
     * update listeners only, and the places and their distances stay relative to that first fix.
     */
    private var taskAlreadyRan = false
    private fun callGetPlacesTask() {
        if (!taskAlreadyRan) {
            taskAlreadyRan = true
            GlobalScope.launch() {
                // The query searches pet stores within 3000 metres of the current fix.
                var url: String? = "$PLACES_API/maps/api/place/nearbysearch/json?location=" +
                        "${mLocation!!.latitude},${mLocation!!.longitude}" +
                        "&radius=3000&type=pet_store&key=YOUR_PLACES_API_KEY"
                // The loop ends once the reply is read, or fails to arrive or be read; a failure
                // keeps the places read before it.
                while (url != null) {
                    try {
                        val json = Http(
                                url
                        ).json
                        val results = json.getJSONArray("results")
                        for (i in 0 until results.length()) {
                            val w = results.getJSONObject(i)
                            val id = w.getString("place_id")
                            val name = w.getString("name")
                            val vicinity = w.getString("vicinity")
                            var picUrl: String? = null
                            // Only the first photo's reference is used for the picture URL.
                            if (w.has("photos")) {
                                picUrl =
                                    "$PLACES_API/maps/api/place/photo?maxwidth=400&maxheigth=400&photoreference=" + w.getJSONArray(
                                        "photos"
                                    )
                                        .getJSONObject(0).getString("photo_reference") + "&key=YOUR_PLACES_API_KEY"
                            }

                            // A place with no opening_hours counts as closed.
                            val openNow = if (w.has("opening_hours")) w.getJSONObject("opening_hours")
                                .getBoolean("open_now") else false
                            val loc = w.getJSONObject("geometry").getJSONObject("location")
                            val lt = loc.getDouble("lat")
                            val ln = loc.getDouble("lng")

                            // The rating is read as a string and parsed; a missing rating becomes
                            // 0.
                            val rate = if (w.has("rating")) w.getString("rating").toFloat() else 0f
                            val to = LatLng(lt, ln)
                            // SphericalUtil gives metres, and Place stores kilometres, so 2500 m
                            // becomes 2.5.
                            val dist = SphericalUtil.computeDistanceBetween(getToLatLng(mLocation!!), to)
                            val placeToAdd = Place(picUrl, name, vicinity, id, lt, ln, rate, dist / 1000)
                            placeToAdd.isOpen = openNow
                            // A place is a favourite if user already has it or the activity's
                            // private preferences hold true under its id. If a user is signed in,
                            // the whole favourites map is then written back.
                            if (user.hasFav(id) || getPreferences(MODE_PRIVATE).getBoolean(id, false)) {
                                placeToAdd.isFavorite = true
                                user.addFav(id)
                                user.uid?.let {
                                    mFirebaseRef.child("users/${user.uid}/favs").setValue(user.favs)
                                }
                            }
                            places.add(placeToAdd)
                        }

                        // Clearing url ends the loop after one successful read.
                        url = null

                        // The broadcast is posted to the main dispatcher so that listeners run on
                        // the main thread.
                        GlobalScope.launch (Dispatchers.Main) {
                            broadcastPlaces()
                        }
                    } catch (e: JSONException) {
                        // No broadcast follows a failure, so places read before it reach a
                        // listener only when the listener next registers.
                        e.printStackTrace()
                        url = null
                    } catch (e: IOException) {
                        e.printStackTrace()
                        url = null
                    }
                }
            }
        }
    }

    /**
     * Implemented by screens registered through addPlacesEventListener; each call receives the
     * shared places list.
     */
    interface OnGetPlacesListener {
        fun onGetPlaces(places: ArrayList<Place>)
    }

    /**
     * Implemented by screens registered through addLocationListener; onGetLocation is called only
     * with a non-null fix.
     */
    interface OnGetLocationListener {
        fun onGetLocation(location: Location)
    }
}
