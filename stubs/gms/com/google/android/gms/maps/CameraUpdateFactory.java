// Stand-in for Google's CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {
  public static CameraUpdate zoomTo(float zoom) {
    return camera -> new CameraPosition(camera.target, zoom);
  }

  public static CameraUpdate newLatLng(LatLng latLng) {
    return camera -> new CameraPosition(latLng, camera.zoom);
  }
}
