// Stand-in for Google's MarkerOptions.
package com.google.android.gms.maps.model;

public class MarkerOptions {
  LatLng position;

  public MarkerOptions position(LatLng latLng) {
    position = latLng;
    return this;
  }

  /**
   * Title and icon are dropped here.
   */
  public MarkerOptions title(String text) {
    return this;
  }

  public MarkerOptions icon(BitmapDescriptor descriptor) {
    return this;
  }
}
