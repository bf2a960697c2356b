// Stand-in for Google's LatLng.
package com.google.android.gms.maps.model;

public class LatLng {
  public final double latitude;
  public final double longitude;

  /**
   * Stores values unchanged; the real LatLng clamps latitude and wraps longitude.
   */
  public LatLng(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof LatLng && toString().equals(other.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  @Override
  public String toString() {
    return "lat/lng: (" + latitude + "," + longitude + ")";
  }
}
