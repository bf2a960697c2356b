/*
 * Holds the signed-in account and its favourites. hasFav treats a missing map, a missing id and a
 * false entry all as "not a favourite". addFav creates the map the first time it is needed.
 */
package br.com.welrenex.happypaw.models

/**
 * The signed-in user; favs maps a place id to whether it is a favourite, as stored in Firebase.
 */
class User {
    var uid: String? = null
    var name: String? = null
    var picUrl: String? = null
    var email: String? = null
    var favs: HashMap<String, Boolean>? = null

    fun hasFav(id: String) = favs?.get(id) == true

    fun addFav(id: String) {
        favs = (favs ?: HashMap()).apply { put(id, true) }
    }
}
