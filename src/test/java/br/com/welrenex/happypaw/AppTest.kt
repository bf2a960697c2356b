/*
 * Drives the whole app under Robolectric through Host. Each test launches MainActivity, sends
 * location updates, answers permission and sign-in requests, then checks the screens, list rows,
 * map markers, detail sheet and Firebase data. Nearby results come from a local server serving a
 * fixed data file. Four stores with known ids, ratings and distances are therefore expected around
 * Host's default point. Preferences persist across activities launched within one test, which lets
 * favourites be checked after a relaunch.
 */
package br.com.welrenex.happypaw

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import br.com.welrenex.happypaw.Host.screen
import br.com.welrenex.happypaw.activities.MainActivity
import br.com.welrenex.happypaw.fragments.DetailFragment
import br.com.welrenex.happypaw.fragments.ListFragment
import br.com.welrenex.happypaw.fragments.LoginFragment
import br.com.welrenex.happypaw.fragments.MyMapFragment
import br.com.welrenex.happypaw.misc.PopupAdapter
import br.com.welrenex.happypaw.models.Place
import com.google.android.gms.ads.AdView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.LOCATION_PERMISSION

@RunWith(RobolectricTestRunner::class)
class AppTest {

    /**
     * Runs after every test, so a crash recorded on a background thread fails the test that caused
     * it rather than a later one.
     */
    @After
    fun finish() = Host.finish()

    /** Launches with the permission granted, [favourite] marked in the preferences, and one fix. */
    private fun launchWithPlaces(favourite: String? = null): MainActivity {
        Host.grantLocation()
        val act = Host.launch()
        // commit writes the preference at once, so it is in place before the location update
        // starts the search whose results are checked for this favourite.
        favourite?.let { act.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(it, true).commit() }
        Host.sendFix()
        // Four is the number of stores the server returns around the default point.
        Host.waitFor { act.places.size == 4 }
        return act
    }

    private fun MainActivity.navigate(id: Int) {
        // Selecting the item starts navigation, and idle lets the fragment transaction finish
        // before the caller reads the screen.
        findViewById<BottomNavigationView>(R.id.nvView)!!.selectedItemId = id
        Host.idle()
    }

    private fun MainActivity.menuAction(id: Int) {
        findViewById<Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(id, 0)
    }

    /**
     * setQuery without submit fires only the text-change callback, so these tests depend on
     * filtering as the text changes.
     */
    private fun MainActivity.search(id: Int, text: String) =
        (findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(id).actionView as SearchView).setQuery(text, false)

    @Test
    fun startShowsToolbarAdAndEachScreen() {
        val act = launchWithPlaces()
        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertEquals("Pet Stores", act.supportActionBar!!.title)
        assertNotNull(act.findViewById<AdView>(R.id.adView))
        for ((id, screen) in listOf(R.id.listFragment to ListFragment::class, R.id.loginFragment to LoginFragment::class,
                R.id.mapFragment to MyMapFragment::class)) {
            act.navigate(id)
            assertTrue(screen.isInstance(act.screen()))
        }
    }

    @Test
    fun deniedPermissionIsAskedAgainAndGrantedOneBringsFixes() {
        val act = Host.launch()
        val first = shadowOf(act).lastRequestedPermission
        // The first request must use code 1 and ask for exactly the location permission list.
        assertEquals(listOf(1) + LOCATION_PERMISSION, listOf(first.requestCode) + first.requestedPermissions)
        // With the rationale flag set, a denial must make the activity ask again; a new request
        // object shows that it did.
        shadowOf(act.packageManager).setShouldShowRequestPermissionRationale(LOCATION_PERMISSION[0], true)
        Host.answerPermissions(act, false)
        assertNotSame(first, shadowOf(act).lastRequestedPermission)
        // Without the permission no updates were requested, so this location never reaches the
        // activity and mLocation stays null.
        Host.sendFix()
        assertNull(act.mLocation)

        // Granting must make the activity start updates, so the next location is delivered.
        Host.answerPermissions(act, true)
        Host.sendFix()
        assertEquals(Host.LAT, act.mLocation!!.latitude, 1e-9)
    }

    @Test
    fun everyFixReachesActivityButPlacesAreFetchedOnce() {
        val act = launchWithPlaces()
        // A second location 0.001 degrees away must still update mLocation, while the list stays
        // at four, so the nearby search is not repeated.
        Host.sendFix(Host.LAT + 0.001, Host.LNG)
        // The pause gives a second, unwanted search time to add places before the count is
        // checked.
        Thread.sleep(300)
        assertEquals(Host.LAT + 0.001, act.mLocation!!.latitude, 1e-9)
        assertEquals(4, act.places.size)
    }

    @Test
    fun nearbySearchBecomesPlaces() {
        // pet02 is marked as a favourite in the preferences before the search, so its result must
        // carry the flag and user.favs must contain it.
        val act = launchWithPlaces("pet02")
        val byId = act.places.associateBy { it.placeId }
        with(byId["pet01"]!!) {
            assertEquals(0.4, distance, 0.05)
            assertTrue(isOpen)
            assertEquals(4.1f, rating)
            // A store without a photo keeps photoReference null; one with a photo gets a full
            // photo URL on the server's base address.
            assertNull(photoReference)
            assertFalse(isFavorite)
        }
        with(byId["pet02"]!!) {
            assertEquals(1.1, distance, 0.05)
            assertEquals(0f, rating)
            assertTrue(photoReference!!.startsWith(System.getProperty("places.api") + "/maps/api/place/photo?"))
            assertTrue(isFavorite)
        }
        assertFalse(byId["pet03"]!!.isOpen)
        assertTrue(act.user.hasFav("pet02"))

        // pet08, next to pet06, has no address: the reply is read once, the store before it kept.
        val far = Host.launch()
        Host.sendFix(-23.6181, -46.66016)
        Host.waitFor { far.places.isNotEmpty() }
        // The pause would let a second parse of the same reply add places before the ids are
        // compared.
        Thread.sleep(300)
        assertEquals(listOf("pet06"), far.places.map { it.placeId })

        // A failed request ends the search without ending the app.
        val failed = Host.launch()
        // With every request answered 404, the list must stay empty, and finish must find no crash
        // from the search thread.
        Host.withFailingRequests { Host.sendFix() }
        assertEquals(0, failed.places.size)
    }

    @Test
    fun mapMarksPlacesMovesCameraFiltersAndOpensSheet() {
        Host.grantLocation()
        val act = Host.launch()
        // The user leaves the app and comes back before the first fix.
        Host.launched.last().pause().stop().restart().resume()
        Host.sendFix()
        val map = act.screen() as MyMapFragment
        Host.waitFor { map.markers.size == 4 }
        var googleMap: GoogleMap? = null
        // getMapAsync delivers the map on the main looper, so idle runs the callback before
        // googleMap is read.
        map.requireView().findViewById<MapView>(R.id.mapView)!!.getMapAsync { googleMap = it }
        Host.idle()
        assertEquals(LatLng(Host.LAT, Host.LNG), googleMap!!.cameraPosition.target)
        val casa = map.markers.first { (it.tag as Place).name == "Casa do Focinho" }
        // The info window contents are built directly for the first marker to check its address
        // row.
        val window = PopupAdapter(act, act.layoutInflater).getInfoContents(map.markers[0])
        assertEquals("Rua dos Girassóis, 214", window.findViewById<TextView>(R.id.address)!!.text)
        casa.showInfoWindow()
        // The photo loads in the background, so the test waits until the info window's image has a
        // drawable.
        Host.waitFor { googleMap!!.getInfoWindowView(casa).findViewById<ImageView>(R.id.photo)!!.drawable != null }

        act.search(R.id.action_search, "PET")
        // The filtered list holds this store plus any hidden marker. Expecting exactly [false]
        // means the store is hidden and is the only hidden marker, since its name lacks "pet" and
        // the others have it.
        assertEquals(listOf(false), map.markers.filter { it === casa || !it.isVisible }.map { it.isVisible })
        map.onMarkerClick(casa)
        Host.idle()
        // Clicking the marker must open exactly one DetailFragment, shown as a bottom sheet titled
        // with the store's name and fully expanded.
        val sheet = act.supportFragmentManager.fragments.filterIsInstance<DetailFragment>().single()
        assertEquals("Casa do Focinho", sheet.dialog!!.findViewById<Toolbar>(R.id.toolbar2)!!.title)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, (sheet.dialog as BottomSheetDialog).behavior.state)
    }

    @Test
    fun listSortsFiltersSearchesAndKeepsFavourites() {
        Host.grantLocation()
        var act = Host.launch()
        // The list is opened, left and opened again before the first answer.
        for (id in listOf(R.id.listFragment, R.id.mapFragment, R.id.listFragment)) act.navigate(id)
        Host.sendFix()
        val list = { act.findViewById<ListView>(R.id.list)!! }
        // rows gives null while the list has no adapter yet, so waitFor keeps polling until the
        // first results arrive.
        val rows = { list().adapter?.let { a -> (0 until a.count).map { (a.getItem(it) as Place).placeId } } }
        Host.waitFor { rows() == listOf("pet01", "pet02", "pet03", "pet04") }
        act.menuAction(R.id.avaliacao)
        // Rating order puts the highest first, so pet02, rated 0, comes last.
        Host.waitFor { rows() == listOf("pet03", "pet01", "pet04", "pet02") }
        act.menuAction(R.id.nome)
        Host.waitFor { rows() == listOf("pet02", "pet04", "pet01", "pet03") }
        act.menuAction(R.id.distancia)
        // Distance order is the same as the order first shown.
        Host.waitFor { rows() == listOf("pet01", "pet02", "pet03", "pet04") }

        // Position 2 in distance order is pet03. Clicking the box of a freshly built row marks it
        // through the adapter.
        list().adapter.getView(2, null, list()).findViewById<CheckBox>(R.id.favorite)!!.performClick()
        act.menuAction(R.id.action_fav_list_menu)
        Host.waitFor { rows() == listOf("pet03") }
        act.search(R.id.action_search_list_menu, "pelo")
        // The search applies on top of the favourites filter, and pet03's name does not contain
        // "pelo", so no rows remain.
        Host.waitFor { rows() == listOf<String>() }
        act.menuAction(R.id.action_fav_list_menu)
        // Turning favourites off keeps the search text, which leaves pet01, whose name matches it.
        Host.waitFor { rows() == listOf("pet01") }

        act = launchWithPlaces()
        // A new activity must read the favourite back from the preference the checkbox wrote.
        assertTrue(act.places.single { it.placeId == "pet03" }.isFavorite)
    }

    @Test
    fun detailSheetShowsDetailsAndStartsEachAction() {
        val act = launchWithPlaces()
        val place = act.places.first { it.placeId == "pet01" }
        // The second argument is false here, as in every call in these tests.
        act.loadDetailFragment(place, false)
        Host.idle()
        val sheet = act.supportFragmentManager.fragments.filterIsInstance<DetailFragment>().single()
        val dialog = sheet.dialog!!
        val text = { id: Int -> dialog.findViewById<TextView>(id)!!.text.toString() }
        // Details arrive from a separate request, so the test waits for the phone to appear.
        Host.waitFor { text(R.id.phone) == "(11) 3456-7812" }
        assertEquals("https://example.com/pelo-e-pata", text(R.id.website))
        // Hours are the weekday lines joined by newlines, starting with Monday.
        assertTrue(text(R.id.opening_hours).startsWith("Monday: 9:00 AM – 7:00 PM\nTuesday: "))
        assertEquals("Open", text(R.id.is_open))
        // The sheet's arguments are round-tripped through a Parcel to check that the added details
        // and both flags survive writeToParcel and the private constructor.
        val parcel = Parcel.obtain()
        sheet.requireArguments().writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // The class loader must be set before getParcelable, so the Bundle can find Place while
        // unparcelling.
        val copy = Bundle.CREATOR.createFromParcel(parcel).apply { classLoader = Place::class.java.classLoader }
            .getParcelable<Place>(DetailFragment.ARG_PLACE)!!
        assertEquals(listOf(place.name, place.phoneNumber, place.website, place.openingHours, true, true),
            listOf(copy.name, copy.phoneNumber, copy.website, copy.openingHours, copy.isOpen, copy.isComplete))

        dialog.findViewById<Button>(R.id.callButton)!!.performClick()
        // The call button first asks only for CALL_PHONE; ACTION_CALL starts only after the grant.
        assertEquals(listOf(Manifest.permission.CALL_PHONE), shadowOf(act).lastRequestedPermission.requestedPermissions.toList())
        Host.answerPermissions(act, true)
        val call = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CALL to Uri.parse("tel: (11) 3456-7812"), call.action to call.data)
        // Clicks the view and returns the next activity the app started.
        val next = { id: Int -> dialog.findViewById<View>(id)!!.performClick(); shadowOf(act).nextStartedActivity }
        assertEquals(Uri.parse("https://example.com/pelo-e-pata"), next(R.id.openSiteButton).data)
        val directions = "http://maps.google.com/maps?daddr=-23.54738,-46.63134"
        assertEquals(Uri.parse(directions), next(R.id.directionsButton).data)
        // Share wraps its intent in a chooser, so the text is read from the wrapped EXTRA_INTENT:
        // name, address, phone, hours and directions link, one per line.
        val shared = next(R.id.shareButton).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Pelo & Pata Pet Shop\nRua dos Girassóis, 214\n(11) 3456-7812\n${place.openingHours}\n$directions",
            shared.getStringExtra(Intent.EXTRA_TEXT))

        val close = dialog.findViewById<Toolbar>(R.id.toolbar2)!!
        (0 until close.childCount).map { close.getChildAt(it) }.first { it.contentDescription != null || it is android.widget.ImageButton }.performClick()
        Host.waitFor { act.supportFragmentManager.fragments.none { it is DetailFragment } }
    }

    @Test
    fun detailsMissingFromTheAnswerLeaveTheSheetAsItWas() {
        val act = launchWithPlaces()
        // pet99 is not in the server's data, so its detail request brings nothing back.
        val unknown = Place(null, "Gone", null, "pet99", 0.0, 0.0, 0f, 1.0).apply { isOpen = true }
        val noHours = act.places.single { it.placeId == "pet03" }
        act.loadDetailFragment(unknown, false)
        // pet03 has a phone number but no hours in the server's data.
        act.loadDetailFragment(noHours, false)
        Host.waitFor { noHours.isComplete }
        // The pause gives the unknown place's request time to finish before it is checked.
        Thread.sleep(300)
        Host.idle()
        // The unknown place stays incomplete and keeps the open flag it was built with.
        assertEquals(listOf(false, true), listOf(unknown.isComplete, unknown.isOpen))
        // pet03 gains its phone, but openingHours stays null and isOpen stays false as in its
        // search result.
        assertEquals(listOf(null, false, "(11) 99812-4471"), listOf(noHours.openingHours, noHours.isOpen, noHours.phoneNumber))

        val pet01 = act.places.single { it.placeId == "pet01" }
        // With every request failing, pet01 must not be marked complete.
        Host.withFailingRequests { act.loadDetailFragment(pet01, false); Host.idle() }
        assertFalse(pet01.isComplete)
    }

    @Test
    fun signInFillsProfileCardAndSignOutClearsIt() {
        val act = launchWithPlaces()
        Host.signIn(act, "token-card")
        val text = { id: Int -> act.findViewById<TextView>(id)!!.text.toString() }
        assertEquals("Ana Lima" to "ana@example.com", text(R.id.profileName) to text(R.id.profileEmail))
        assertEquals(View.GONE, act.findViewById<View>(R.id.sign_in_button)!!.visibility)
        act.findViewById<View>(R.id.sign_out_button)!!.performClick()
        // Signing out must empty both profile texts, show the sign-in button again and clear uid.
        assertEquals("" to "", text(R.id.profileName) to text(R.id.profileEmail))
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.sign_in_button)!!.visibility)
        assertNull(act.user.uid)
    }

    @Test
    fun signInMergesFavouritesWithDatabaseLocalWinning() {
        val act = launchWithPlaces("pet03")
        // Locally pet03 is a favourite from the preferences and pet01 is explicitly false.
        act.user.favs!!["pet01"] = false
        Host.signIn(act, "token-sync")
        val favs = FirebaseDatabase.getInstance().reference.child("users/${act.user.uid}/favs")
        // The database is overwritten with pet01 and pet02 as true, so the second sign-in meets
        // remote favourites that disagree with the local ones.
        favs.setValue(hashMapOf("pet01" to true, "pet02" to true))
        act.findViewById<View>(R.id.sign_out_button)!!.performClick()
        Host.signIn(act, "token-sync")

        var stored: Any? = null
        // stored is asserted right after, so this single read must have delivered its value by
        // then.
        favs.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) { stored = dataSnapshot.value }
            override fun onCancelled(databaseError: DatabaseError) {}
        })
        // The merge keeps local pet01 false over remote true, adds remote pet02 and keeps local
        // pet03.
        assertEquals(mapOf("pet01" to false, "pet02" to true, "pet03" to true), stored)
        // Places are marked again from the merged map, so only pet02 and pet03 are favourites.
        assertEquals(listOf("pet02", "pet03"), act.places.filter { it.isFavorite }.map { it.placeId }.sorted())
        assertEquals(act.user.uid, FirebaseAuth.getInstance().currentUser!!.uid)
    }
}
