/*
 * Shows one Place in a bottom sheet dialog, with buttons to call it, open its website, get
 * directions and share it. setupDialog inflates the layout and fills it from the place. If the
 * place is incomplete, it fetches the details in the background, writes them back into the place
 * and refreshes the views on the main thread. Touch listeners on the scroll view turn vertical
 * swipes into sheet states, and the sheet callback swaps listeners when the state changes. The
 * listeners share y1 and y2 and rely on mBottomSheetBehavior, which is only assigned after
 * setContentView near the end of setupDialog.
 */
package br.com.welrenex.happypaw.fragments

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import br.com.welrenex.happypaw.GlideApp
import br.com.welrenex.happypaw.R
import br.com.welrenex.happypaw.activities.MainActivity
import br.com.welrenex.happypaw.misc.Helpers
import br.com.welrenex.happypaw.misc.Http
import br.com.welrenex.happypaw.models.Place

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import org.json.JSONException
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import unnamed.PLACES_API

class DetailFragment : BottomSheetDialogFragment() {

    private val TAG = "DetailFragment"
    /**
     * Read lazily from the arguments on first use, so the fragment must be created with a
     * Parcelable Place under ARG_PLACE, otherwise the first access throws.
     */
    private val place: Place by lazy {arguments!!.getParcelable<Place>(ARG_PLACE)}
    /**
     * Casts the host activity, so this only works when shown from MainActivity.
     */
    private val act: MainActivity by lazy {activity as MainActivity}

    /**
     * Assigned near the end of setupDialog, which is why the sheet callback reaches it through
     * safe calls.
     */
    private var rootView: View? = null
    /**
     * Stays null unless the dialog container's layout behavior is a BottomSheetBehavior.
     */
    private var mBottomSheetBehavior: BottomSheetBehavior<*>? = null

    /**
     * collapseOnLongSwipeDown only acts while both appBarOffset and scroll are 0.
     */
    private var appBarOffset = 0
    private var scroll = 0
    /**
     * Y positions of the last ACTION_DOWN and ACTION_UP, shared by all three touch listeners.
     */
    private var y1 = 0f
    private var y2 = 0f

    companion object {
        const val ARG_PLACE = "place"
        const val ARG_START_EXPANDED = "startExpanded"
        /**
         * Downward drag distance in pixels needed to dismiss from the expanded state: a press at
         * y=100 released at y=350 gives 250, which dismisses, while a release at y=250 gives 150
         * and does nothing.
         */
        const val MIN_DISTANCE = 200
        /**
         * Matched in onRequestPermissionsResult so that a grant triggers the pending call.
         */
        const val HAS_CALL_PERMISSION_CODE = 2

        private val CALL_PERMISSION = arrayOf(Manifest.permission.CALL_PHONE)
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)

        val view = View.inflate(context, R.layout.fragment_detail, null)

        view.findViewById<Button>(R.id.callButton).setOnClickListener {
            // Without the permission the call is not placed here; it happens in
            // onRequestPermissionsResult once the user grants it.
            if(!Helpers.hasPermissions(act, CALL_PERMISSION)) {
                requestPermissions(CALL_PERMISSION, HAS_CALL_PERMISSION_CODE)
            } else {
                call()
            }
        }
        view.findViewById<Button>(R.id.openSiteButton).setOnClickListener {
            openSite()
        }
        view.findViewById<Button>(R.id.directionsButton).setOnClickListener {
            openDirections()
        }
        view.findViewById<Button>(R.id.shareButton).setOnClickListener {
            share()
        }


        // Null fields leave whatever text the layout already has.
        if(place.address != null) {
            view.findViewById<TextView>(R.id.address).apply {
                text = place.address
            }
        }

        if(place.openingHours != null) {
            view.findViewById<TextView>(R.id.opening_hours).apply {
                // Opening hours are shown with one trailing space appended.
                text = place.openingHours + " "
            }
        }

        if(place.website != null) {
            view.findViewById<TextView>(R.id.website).apply {
                text = place.website
            }
        }

        if(place.phoneNumber != null) {
            view.findViewById<TextView>(R.id.phone).apply {
                text = place.phoneNumber
            }
        }

        view.findViewById<TextView>(R.id.is_open).apply {
            // isOpen picks both the label here and the green or red colour on the next line.
            text = view.context!!.resources.getString(if(place.isOpen) R.string.list_open else R.string.list_closed)
        }
        view.findViewById<TextView>(R.id.is_open).setTextColor(ContextCompat.getColor(act, if(place.isOpen) R.color.greenPaw else R.color.redPaw))


        // Fetch the missing details from the Places API and refresh the views on the main thread
        if(!place.isComplete) {
            // Runs on a background dispatcher so the network request stays off the main thread.
            GlobalScope.launch {
                try {
                    // A missing "result" key or a failed request leaves the place incomplete and
                    // the views as they were.
                    val placeUrl = "$PLACES_API/maps/api/place/details/json?placeid=${place.placeId}&key=YOUR_PLACES_API_KEY"
                    val response = Http(placeUrl).getJson()
                    val json = response!!.getJSONObject("result")

                    // A key absent from the response sets the field to null, replacing any earlier
                    // value.
                    place.phoneNumber = if(json.has("formatted_phone_number")) json.getString("formatted_phone_number") else null
                    place.website = if(json.has("website")) json.getString("website") else null
                    // isOpen is only updated when opening_hours is present, as a side effect
                    // inside this branch.
                    place.weekdayText = if(json.has("opening_hours")) {
                        val oh = json.getJSONObject("opening_hours")
                        val weekday_text_ary = oh.getJSONArray("weekday_text")
                        val weekdayText = Array(weekday_text_ary.length()) { i: Int -> weekday_text_ary.getString(i) }
                        place.isOpen = oh.getBoolean("open_now")
                        weekdayText
                    } else {
                        null
                    }
                    // Set only after every field is written, so from now on the fetch condition is
                    // false for this Place object.
                    place.isComplete = true

                    // Views may only be touched on the main thread, so the refresh switches to
                    // Dispatchers.Main.
                    GlobalScope.launch(Dispatchers.Main) {
                        // Uses the same null guards as the first fill, so a field that came back
                        // null keeps its earlier text.
                        if (place.website != null) {
                            view.findViewById<TextView>(R.id.website).apply {
                                text = place.website
                            }
                        }

                        if (place.phoneNumber != null) {
                            view.findViewById<TextView>(R.id.phone).apply {
                                text = place.phoneNumber
                            }
                        }

                        if (place.openingHours != null) {
                            view.findViewById<TextView>(R.id.opening_hours).apply {
                                text = place.openingHours + " "
                            }
                        }

                        view.findViewById<TextView>(R.id.is_open).apply {
                            text = view.context!!.resources.getString(if(place.isOpen) R.string.list_open else R.string.list_closed)
                        }
                        view.findViewById<TextView>(R.id.is_open).setTextColor(ContextCompat.getColor(act, if(place.isOpen) R.color.greenPaw else R.color.redPaw))
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        // Starting listener. deltaY is positive when the finger moves up: down at 500 and up at
        // 300 gives 200 and expands the sheet, while down at 300 and up at 500 gives -200 and
        // hides it, which makes the callback dismiss. A tap gives 0 and counts as expand.
        view.findViewById<NestedScrollView>(R.id.nestedScrollView).setOnTouchListener setOnTouchListener@{ _, event: MotionEvent ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    y1 = event.y
                }
                MotionEvent.ACTION_UP -> {
                    y2 = event.y
                    val deltaY = y1 - y2
                    if (deltaY >= 0) mBottomSheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
                    else mBottomSheetBehavior!!.state = BottomSheetBehavior.STATE_HIDDEN
                }
            }
            // Returning true consumes every event, so the scroll view does not scroll under this
            // listener.
            return@setOnTouchListener true
        }

        val toolbar: Toolbar = view.findViewById(R.id.toolbar2)
        toolbar.title = place.name
        toolbar.setTitleTextAppearance(toolbar.context, R.style.ActionBar_nameText)

        //Navigation icon is used as close button. onClickListener dismisses the dialog.
        toolbar.setNavigationOnClickListener { dismiss() }

        //Tapping the toolbar expands the bottomsheet
        toolbar.setOnClickListener {
            // Does nothing if no bottom sheet behavior was found.
            mBottomSheetBehavior?.let {
                it.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }


        if(place.photoReference != null) {
            // The photo reference is passed to Glide directly as the model to load into the header
            // image.
            view.context?.let { GlideApp.with(it).load(place.photoReference).into(view.findViewById<ImageView>(R.id.placePicView)) }
        }

        rootView = view
        // The view must be attached first, because the behavior is read from the container that
        // setContentView creates as its parent.
        dialog.setContentView(rootView!!)
        //Get the behavior from the parent of rootview
        val behavior = ((rootView!!.parent as View).layoutParams as CoordinatorLayout.LayoutParams).behavior
        // Registering the callback here is what swaps the touch listeners on later state changes.
        if (behavior is BottomSheetBehavior<*>) {
            mBottomSheetBehavior = behavior
            mBottomSheetBehavior!!.setBottomSheetCallback(mBottomSheetBehaviorCallback)
        }

        // Runs each time the dialog is shown: it resets the scroll and the peek height, and
        // expands when ARG_START_EXPANDED is present, whatever its value.
        dialog.setOnShowListener {
            rootView?.findViewById<NestedScrollView>(R.id.nestedScrollView)?.scrollTo(0, 0) // scroll to Initial position while reopening Dialog
            mBottomSheetBehavior!!.peekHeight = 800
            if (arguments!!.containsKey(ARG_START_EXPANDED)) {
                mBottomSheetBehavior?.let {
                    it.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }

    }

    /**
     * Every state change first resets the scroll position, then picks the touch listener for the
     * new state.
     */
    private val mBottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onStateChanged(bottomSheet: View, newState: Int) {

            rootView?.findViewById<NestedScrollView>(R.id.nestedScrollView)?.apply {
                scrollTo(0, 0)
            }

            when (newState) {
                BottomSheetBehavior.STATE_EXPANDED -> {
                    rootView?.findViewById<AppBarLayout>(R.id.appBarLayout)?.apply {
                        setExpanded(true)
                    }
                    rootView?.findViewById<NestedScrollView>(R.id.nestedScrollView)?.apply {
                        setOnTouchListener(collapseOnLongSwipeDown)
                    }
                }
                BottomSheetBehavior.STATE_HIDDEN -> {
                    // Hiding always closes the dialog, so a downward swipe from the collapsed
                    // state dismisses it.
                    dismiss()
                }
                BottomSheetBehavior.STATE_COLLAPSED -> {
                    rootView?.findViewById<AppBarLayout>(R.id.appBarLayout)?.apply {
                        setExpanded(false)
                    }
                    rootView?.findViewById<NestedScrollView>(R.id.nestedScrollView)?.apply {
                        scrollTo(0, 0)
                    }
                    rootView?.findViewById<NestedScrollView>(R.id.nestedScrollView)?.apply {
                        setOnTouchListener(expandOnSwipeUpAndHideOnSwipeDown)
                    }
                }
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }

    /**
     * Same swipe rule as the starting listener; it is installed again each time the sheet
     * collapses.
     */
    private val expandOnSwipeUpAndHideOnSwipeDown = View.OnTouchListener { _: View, event: MotionEvent ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                y1 = event.y
            }
            MotionEvent.ACTION_UP -> {
                y2 = event.y
                val deltaY = y1 - y2
                if (deltaY >= 0) mBottomSheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
                else mBottomSheetBehavior!!.state = BottomSheetBehavior.STATE_HIDDEN
            }
        }
        true
    }

    /**
     * Returns false so the scroll view still handles the events and scrolls normally. It dismisses
     * only on a downward drag longer than MIN_DISTANCE.
     */
    private val collapseOnLongSwipeDown = View.OnTouchListener { _: View, event: MotionEvent ->
        if (appBarOffset == 0 && scroll == 0) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    y1 = event.y
                }
                MotionEvent.ACTION_UP -> {
                    y2 = event.y
                    val deltaY = y2 - y1
                    if (deltaY > MIN_DISTANCE) {
                        dismiss()
                    }
                }
            }
        }
        false
    }

    /**
     * Needs CALL_PHONE; it is only reached after the permission check passes or the user grants
     * it.
     */
    private fun call() {
        val intent = Intent(Intent.ACTION_CALL)
        intent.data = Uri.parse("tel: " + place.phoneNumber)
        startActivity(intent)
    }

    /**
     * Nothing is started when the place has no website.
     */
    private fun openSite() {
        val i = Intent(Intent.ACTION_VIEW)
        if(place.website != null) {
            i.data = Uri.parse(place.website)
            startActivity(i)
        }
    }

    /**
     * Builds a maps URL with the place's lat,lng as destination and lets whichever app handles
     * ACTION_VIEW open it.
     */
    private fun openDirections() {
        //start Google Maps
        val gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr=" + place.lat + "," + place.lng);
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri);
        startActivity(mapIntent)
    }

    private fun share() {
        val intent = Intent()
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, "HappyPaw - " + place.name)
        // String concatenation writes any null field as the word null in the shared text.
        intent.putExtra(Intent.EXTRA_TEXT, place.name + "\n" + place.address + "\n" + place.phoneNumber + "\n" + place.openingHours + "\n" + "http://maps.google.com/maps?daddr=" + place.lat + "," + place.lng)
        intent.action = Intent.ACTION_SEND;
        // The chooser lets the user pick the target app, with its title taken from a string
        // resource.
        startActivity(Intent.createChooser(intent, resources.getString(R.string.CHOOSE_ONE)))
    }

    /**
     * Only the call request code is handled; a denial or an empty result (cancelled request)
     * leaves nothing to do.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            HAS_CALL_PERMISSION_CODE -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    call()
                }
            }
        }
    }
}
