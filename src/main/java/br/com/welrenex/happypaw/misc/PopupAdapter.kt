/*
 * Builds the content of a Google Maps info window from the Place held in the marker's tag. The
 * photo loads asynchronously through Glide; once it arrives, hiding and reshowing the window calls
 * getInfoContents again, and the cached pair in loaded lets that second call show the bitmap at
 * once. Because getInfoWindow returns null, the map keeps its default frame around this content.
 */
package br.com.welrenex.happypaw.misc

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import br.com.welrenex.happypaw.GlideApp
import br.com.welrenex.happypaw.R
import br.com.welrenex.happypaw.models.Place
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

@Suppress("MemberVisibilityCanBePrivate")
class PopupAdapter(
    private var context: Context,
    private var inflater: LayoutInflater
): GoogleMap.InfoWindowAdapter {
    private val LOG_TAG = PopupAdapter::class.java.simpleName

    /**
     * The last photo loaded and its marker, so the redraw that the load asks for shows it without
     * loading it again.
     */
    private var loaded: Pair<Marker, Bitmap>? = null

    @SuppressLint("InflateParams")
    override fun getInfoContents(marker: Marker): View {
        val popup = inflater.inflate(R.layout.info_window, null)
        // The cast throws if the tag is not a Place, so every marker using this adapter must carry
        // one.
        val place = marker.tag as Place
        val photo = popup.findViewById<ImageView>(R.id.photo)
        val name = popup.findViewById<TextView>(R.id.name)
        val address = popup.findViewById<TextView>(R.id.address)
        val rating = popup.findViewById<RatingBar>(R.id.rating)
        name.text = place.name
        address.text = place.address
        rating.rating = place.rating
        val shown = loaded
        // Only the marker matching the cached pair reuses the bitmap; opening another marker
        // starts a new load, and its result replaces the cache.
        if (shown != null && shown.first == marker) photo.setImageBitmap(shown.second)
        else if (place.photoReference != null) {
            GlideApp.with(context).asBitmap().load(place.photoReference)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        photo.setImageBitmap(resource)
                        loaded = marker to resource
                        // Force the info window popup marker to show again after the picture loading
                        marker.hideInfoWindow()
                        marker.showInfoWindow()
                    }
                })
        } else photo.visibility = View.GONE

        return popup
    }

    override fun getInfoWindow(marker: Marker): View? = null
}
