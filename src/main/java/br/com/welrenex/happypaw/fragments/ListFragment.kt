/*
 * Shows the host activity's places in a ListView, sorted and filtered by choices saved in the
 * activity's private preferences. The fragment registers with MainActivity for places when its
 * view is created, and onGetPlaces sorts the list by the saved order, wraps it in a
 * ListPlaceAdapter and applies the filter. Menu items change the sort order or toggle a favorites
 * filter, and the search view feeds typed text into that same filter. Each filter request is one
 * string, the filter value and the search text joined by a comma, e.g. "favorites,pizza".
 */
package br.com.welrenex.happypaw.fragments

import android.app.SearchManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.edit
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import br.com.welrenex.happypaw.R
import br.com.welrenex.happypaw.activities.MainActivity
import br.com.welrenex.happypaw.misc.ListPlaceAdapter
import br.com.welrenex.happypaw.models.Place
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ListFragment : Fragment(), MainActivity.OnGetPlacesListener {

    /**
     * Resolved on first use; the cast throws if the fragment is hosted by any other activity.
     */
    private val act: MainActivity by lazy { activity as MainActivity }
    /**
     * One preferences file, scoped to the hosting activity, holds both the sort order and the
     * filter value.
     */
    private val sharedPref: SharedPreferences by lazy { act.getPreferences(Context.MODE_PRIVATE) }

    /**
     * Replaced by onGetPlaces and sorted in place by setSortBy and sortPlaces; the adapter is
     * given this list.
     */
    private var places: ArrayList<Place> = arrayListOf()
    /**
     * Latest search text, kept so sort and filter changes can send it again with the filter
     * string.
     */
    private var searchString = ""


    private var searchView: SearchView? = null
    private var queryTextListener: SearchView.OnQueryTextListener? = null
    private var mPlacesAdapter: ListPlaceAdapter? = null

    /**
     * Falls back to the list_filter_default resource when nothing has been saved.
     */
    private fun getFilterBy(): String = sharedPref.getString(
        getString(R.string.list_filter_key), getString(R.string.list_filter_default)
    )!!

    /**
     * With no adapter yet, the value is only saved and takes effect when onGetPlaces builds the
     * adapter.
     */
    private fun setFilterBy(value: String) {
        this.mPlacesAdapter?.filter?.filter("%s,%s".format(value, searchString))
        sharedPref.edit {
            putString(getString(R.string.list_filter_key), value)
        }
    }

    /**
     * Pairs the new text with the saved filter value, e.g. "all,park".
     */
    private fun setSearchString(value: String) {
        this.searchString = value
        this.mPlacesAdapter?.filter?.filter("%s,%s".format(getFilterBy(), value))
    }

    /**
     * Defaults to sorting by distance when no order has been saved.
     */
    private fun getSortBy(): Int = sharedPref.getInt(
        getString(R.string.list_sort_order_key), R.id.distancia
    )

    /**
     * Each branch sorts, refreshes the adapter, re-sends the filter and saves the order; an id
     * outside the three leaves both list and preference unchanged.
     */
    private fun setSortBy(value: Int) {
        when (value) {
            R.id.distancia -> {
                // Lists with zero or one place are left as they are.
                if (places.size > 1) {
                    places.sortWith { p0: Place, p1: Place ->
                        compareValues(
                            p0.distance, p1.distance
                        )
                    }
                }
                this.mPlacesAdapter?.let {
                    it.notifyDataSetChanged()
                    it.filter.filter("%s,%s".format(getFilterBy(), searchString))
                }
                sharedPref.edit {
                    putInt(getString(R.string.list_sort_order_key), R.id.distancia)
                }
            }
            R.id.avaliacao -> {
                if (places.size > 1) {
                    // Descending by the text form of the rating, since p1 is compared first, e.g.
                    // "4.5" comes before "3.0".
                    places.sortWith { p0: Place, p1: Place ->
                        compareValues(
                            p1.rating.toString(), p0.rating.toString()
                        )
                    }
                }
                this.mPlacesAdapter?.let {
                    it.notifyDataSetChanged()
                    it.filter.filter("%s,%s".format(getFilterBy(), searchString))
                }
                sharedPref.edit {
                    putInt(getString(R.string.list_sort_order_key), R.id.avaliacao)
                }
            }
            R.id.nome -> {
                if (places.size > 1) {
                    places.sortWith { p0: Place, p1: Place -> compareValues(p0.name, p1.name) }
                }
                this.mPlacesAdapter?.let {
                    it.notifyDataSetChanged()
                    it.filter.filter("%s,%s".format(getFilterBy(), searchString))
                }
                sharedPref.edit {
                    putInt(getString(R.string.list_sort_order_key), R.id.nome)
                }
            }
        }
    }

    /**
     * Work runs on the main dispatcher because it touches views and the adapter.
     */
    override fun onGetPlaces(places: ArrayList<Place>) {
        GlobalScope.launch(Dispatchers.Main) {
            this@ListFragment.places = places
            // Unregisters itself once places have arrived, so only the first list holding places
            // is used; onCreateView registered it.
            if (places.isNotEmpty()) act.removePlacesEventListener(this@ListFragment)
            // Nothing is shown once the view is gone, e.g. after the user moved to another screen.
            if (view == null) return@launch
            // Sorting before the adapter is built makes the first display follow the saved order.
            sortPlaces(getSortBy())
            this@ListFragment.mPlacesAdapter = ListPlaceAdapter(
                act, R.layout.list_item, places
            )

            // This local shadows the fragment's view property.
            val view = requireView().findViewById<ListView>(R.id.list)
            view.adapter = mPlacesAdapter
            this@ListFragment.mPlacesAdapter?.let {
                it.filter?.filter("%s,%s".format(getFilterBy(), searchString))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's menu callbacks are not called.
        setHasOptionsMenu(true)
    }

    override fun onStart() {
        // Makes the toolbar visible each time the fragment starts.
        super.onStart()
        (activity as? MainActivity)?.findViewById<Toolbar?>(R.id.toolbar)?.isVisible = true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_list, container, false)
        // Each new view registers again; onGetPlaces removes the listener once a non-empty list
        // arrives.
        act.addPlacesEventListener(this)
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.list_menu, menu)

        val searchItem = menu.findItem(R.id.action_search_list_menu)
        val searchManager =
            activity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager

        searchItem?.let {
            // Holds the action view so the listener below can be attached to it.
            searchView = it.actionView as SearchView
        }

        searchView?.let {
            it.setSearchableInfo(searchManager.getSearchableInfo(activity!!.componentName))
            // Only text changes filter, so the list narrows as the user types; submitting is
            // consumed and does nothing more.
            queryTextListener = object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String): Boolean {
                    setSearchString(newText)
                    return true
                }

                override fun onQueryTextSubmit(query: String): Boolean {
                    return true
                }
            }
            it.setOnQueryTextListener(queryTextListener)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The favorites item is checked only when the saved filter is exactly "favorites".
        menu.findItem(R.id.action_fav_list_menu).isChecked = (getFilterBy() == "favorites")
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.distancia -> {
                setSortBy(R.id.distancia)
                true
            }
            R.id.avaliacao -> {
                setSortBy(R.id.avaliacao)
                true
            }
            R.id.nome -> {
                setSortBy(R.id.nome)
                true
            }
            R.id.action_fav_list_menu -> {
                // Android does not flip a checkable menu item by itself, so the check state is set
                // by hand to match the new filter.
                if (item.isChecked) {
                    setFilterBy("all")
                    item.isChecked = false
                } else {
                    setFilterBy("favorites")
                    item.isChecked = true
                }
                true
            }
            else -> false
        }
    }

    /**
     * Same orderings as setSortBy, but neither saves the order nor re-sends the filter;
     * onGetPlaces uses it when data arrives.
     */
    private fun sortPlaces(sortOrder: Int) {
        when (sortOrder) {
            R.id.distancia -> {
                if (places.size > 1) {
                    places.sortWith { p0: Place, p1: Place ->
                        compareValues(
                            p0.distance, p1.distance
                        )
                    }
                }
            }
            R.id.avaliacao -> {
                if (places.size > 1) {
                    places.sortWith { p0: Place, p1: Place ->
                        compareValues(
                            p1.rating.toString(), p0.rating.toString()
                        )
                    }
                }
            }
            R.id.nome -> {
                if (places.size > 1) {
                    places.sortWith { p0: Place, p1: Place -> compareValues(p0.name, p1.name) }
                }
            }
        }

        // Before onGetPlaces builds its adapter this refreshes the earlier adapter, if any, or
        // nothing.
        this.mPlacesAdapter?.notifyDataSetChanged()
    }
}
