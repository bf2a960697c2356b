/*
 * Carries one store's data and passes it between components as a Parcelable. The constructor
 * values come from a search result. The body fields start as false or null and are filled in
 * later. The private Parcel constructor must read in exactly the order writeToParcel writes: the
 * eight constructor values, then three booleans as ints, two strings and the string array.
 */
package br.com.welrenex.happypaw.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A pet store from the Places API. Distance is in kilometres; the details (phone, website,
 * weekday hours) arrive later and set isComplete.
 */
class Place(
    var photoReference: String?,
    var name: String,
    var address: String?,
    var placeId: String,
    var lat: Double,
    var lng: Double,
    var rating: Float,
    var distance: Double
) : Parcelable {

    var isOpen = false
    var isFavorite = false
    var isComplete = false
    var phoneNumber: String? = null
    var website: String? = null
    var weekdayText: Array<String>? = null

    /**
     * The weekday lines as one text, one day a line, or null when there are none.
     */
    val openingHours: String?
        get() = weekdayText?.takeIf { it.isNotEmpty() }?.joinToString("\n")

    /**
     * name and placeId are non-null types, so the !! reads expect the writer never stored null
     * there, which writeToParcel guarantees for them.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString(), parcel.readString()!!, parcel.readString(), parcel.readString()!!,
        parcel.readDouble(), parcel.readDouble(), parcel.readFloat(), parcel.readDouble()
    ) {
        // Booleans travel as 1 or 0, so any value other than 1 reads back as false.
        isOpen = parcel.readInt() == 1
        isFavorite = parcel.readInt() == 1
        isComplete = parcel.readInt() == 1
        phoneNumber = parcel.readString()
        website = parcel.readString()
        // writeStringArray(null) reads back as null here, so a place without hours keeps
        // weekdayText null and openingHours null after the round trip.
        weekdayText = parcel.createStringArray()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(photoReference)
        parcel.writeString(name)
        parcel.writeString(address)
        parcel.writeString(placeId)
        parcel.writeDouble(lat)
        parcel.writeDouble(lng)
        parcel.writeFloat(rating)
        parcel.writeDouble(distance)
        parcel.writeInt(if (isOpen) 1 else 0)
        parcel.writeInt(if (isFavorite) 1 else 0)
        parcel.writeInt(if (isComplete) 1 else 0)
        parcel.writeString(phoneNumber)
        parcel.writeString(website)
        parcel.writeStringArray(weekdayText)
    }

    override fun describeContents() = 0

    /**
     * Naming the companion CREATOR makes it the static CREATOR field that Parcelable unmarshalling
     * looks up on the class.
     */
    companion object CREATOR : Parcelable.Creator<Place> {
        override fun createFromParcel(parcel: Parcel) = Place(parcel)

        override fun newArray(size: Int) = arrayOfNulls<Place>(size)
    }
}
