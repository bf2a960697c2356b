/*
 * Launches the app against Host's local server, at Host's point or at the lat and lng system
 * properties. It waits for places and markers, then prints the toolbar title, the navigation items
 * and each marker's name and position. After switching to the list it prints each row's name,
 * address, distance and open text. It asserts nothing beyond the waits, so it fails only when a
 * wait times out or a view is missing.
 */
package br.com.welrenex.happypaw

import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import br.com.welrenex.happypaw.Host.screen
import br.com.welrenex.happypaw.fragments.MyMapFragment
import br.com.welrenex.happypaw.models.Place
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as its host would and prints what the screen shows; kept out of the test run:
 * mvn -B test -Dtest=Launcher [-Dlat=.. -Dlng=..]
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        Host.grantLocation()
        val act = Host.launch()
        Host.sendFix(System.getProperty("lat")?.toDouble() ?: Host.LAT, System.getProperty("lng")?.toDouble() ?: Host.LNG)
        val map = act.screen() as MyMapFragment
        Host.waitFor { act.places.isNotEmpty() && map.markers.isNotEmpty() }
        println("Toolbar: " + act.findViewById<Toolbar>(R.id.toolbar).title)
        val navigation = act.findViewById<BottomNavigationView>(R.id.nvView)
        println("Bottom navigation: " + (0 until navigation.menu.size()).joinToString { navigation.menu.getItem(it).title })
        for (marker in map.markers) println("Marker: ${(marker.tag as Place).name} at ${marker.position}")
        navigation.selectedItemId = R.id.listFragment
        // Waits until the adapter holds every place, so no row is missing from the printout.
        Host.waitFor { act.findViewById<ListView>(R.id.list)?.adapter?.count == act.places.size }
        val list = act.findViewById<ListView>(R.id.list)
        for (i in 0 until list.adapter.count) {
            // Each row is built fresh with no recycled view, so the printed texts come from that
            // place alone.
            val row = list.adapter.getView(i, null, list)
            println("Row: " + listOf(R.id.name, R.id.address, R.id.distance, R.id.is_open)
                .joinToString(" | ") { row.findViewById<android.widget.TextView>(it).text })
        }
    }
}
