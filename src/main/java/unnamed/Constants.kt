package unnamed

import android.Manifest

/**
 * Request codes must stay distinct so each result reaches its handler.
 */
const val PLAY_STORE_UPDATE_CODE = 9000
const val RC_SIGN_IN = 9001

val LOCATION_PERMISSION: Array<String> = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION
)

const val HAS_LOCATION_PERMISSION_CODE = 1
const val DBG : Boolean = false

/**
 * Base address of the Places web API; the system property "places.api" points it elsewhere.
 */
val PLACES_API: String
    get() = System.getProperty("places.api", "https://maps.googleapis.com")
