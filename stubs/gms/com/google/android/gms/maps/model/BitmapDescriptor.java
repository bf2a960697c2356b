// Stand-in for Google's BitmapDescriptor.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {}
