/*
 * Feeds a ListView from the places list it is given and from shown, which holds what the last
 * filter run kept. The Filter builds a new list from places, and publishResults swaps it into
 * shown and redraws. Until a filter runs, shown is places itself, so reordering that list reaches
 * the rows on the next redraw. Each row binds name, address, distance, rating, open state and a
 * favourite box. Changes to that box are written to the preferences, to the user object and, when
 * someone is signed in, to Firebase.
 */
package br.com.welrenex.happypaw.misc

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import br.com.welrenex.happypaw.R
import br.com.welrenex.happypaw.activities.MainActivity
import br.com.welrenex.happypaw.models.Place

/**
 * Shows the very list that ListFragment sorts in place, narrowed by a filter string
 * "<all|favorites>,<search text>".
 */
class ListPlaceAdapter(
    private val act: MainActivity,
    private val resource: Int,
    private val places: ArrayList<Place>
) : BaseAdapter(), Filterable {

    /**
     * This starts as the very object places. After any filter run it becomes a separate copy,
     * frozen in the order places had then, so a later sort only shows once the filter runs again.
     */
    private var shown: List<Place> = places

    private val placeFilter = object : Filter() {
        override fun performFiltering(constraint: CharSequence): FilterResults {
            // With limit 2 only the first comma splits, so "favorites,a,b" searches for "a,b". An
            // empty search text keeps every name, because contains("") is true.
            val (filterBy, search) = constraint.split(",", limit = 2)
            val kept = places.filter {
                (filterBy != "favorites" || it.isFavorite) && it.name.contains(search, ignoreCase = true)
            }
            return FilterResults().apply {
                values = kept
                count = kept.size
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // The new list is assigned before notifyDataSetChanged, so getCount and getView
            // already read the filtered rows when the list redraws.
            shown = results.values as List<Place>
            notifyDataSetChanged()
        }
    }

    override fun getFilter(): Filter = placeFilter

    override fun getCount() = shown.size

    override fun getItem(position: Int) = shown[position]

    /**
     * Ids are just positions, so the same place gets a new id whenever the filter or the order
     * changes.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused as is, so every field below must be set again for the new
        // place, or it would show the previous row's values.
        val view = convertView ?: LayoutInflater.from(act).inflate(resource, parent, false)
        val place = shown[position]
        view.findViewById<TextView>(R.id.name).text = place.name
        view.findViewById<TextView>(R.id.address).text = place.address
        view.findViewById<TextView>(R.id.distance).text = "%.1f km".format(place.distance)
        view.findViewById<RatingBar>(R.id.rating).rating = place.rating
        view.findViewById<TextView>(R.id.is_open).apply {
            setText(if (place.isOpen) R.string.list_open else R.string.list_closed)
            setTextColor(ContextCompat.getColor(act, if (place.isOpen) R.color.greenPaw else R.color.redPaw))
        }
        view.findViewById<CheckBox>(R.id.favorite).apply {
            // The old listener is removed before isChecked is set. Otherwise binding a recycled
            // row would fire the previous place's listener and store a favourite nobody touched.
            setOnCheckedChangeListener(null)
            isChecked = place.isFavorite
            setOnCheckedChangeListener { _, checked -> setFavorite(place, checked) }
        }
        view.setOnClickListener { act.loadDetailFragment(place, false) }
        return view
    }

    /**
     * Kept where MainActivity reads favourites back: the activity's preference under the place id,
     * user.favs (false stays as false for the merge) and Firebase when a user is signed in.
     */
    private fun setFavorite(place: Place, favorite: Boolean) {
        place.isFavorite = favorite
        act.getPreferences(Context.MODE_PRIVATE).edit { putBoolean(place.placeId, favorite) }
        act.user.favs = (act.user.favs ?: HashMap()).apply { put(place.placeId, favorite) }
        // setValue writes the whole favs map and replaces what is stored at users/<uid>/favs. With
        // no uid the change stays in the preferences and in memory.
        act.user.uid?.let { act.mFirebaseRef.child("users/$it/favs").setValue(act.user.favs) }
    }
}
