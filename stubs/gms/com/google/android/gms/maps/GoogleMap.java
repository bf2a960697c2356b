// Stand-in for Google's GoogleMap: no renderer.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import com.google.android.gms.maps.model.*;

public class GoogleMap {
  private final Context context;
  private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
  private LocationSource locationSource;
  private boolean myLocationEnabled;
  private InfoWindowAdapter infoWindowAdapter;

  GoogleMap(Context context) {
    this.context = context;
  }

  public Marker addMarker(MarkerOptions options) {
    return new Marker(this, options);
  }

  public void moveCamera(CameraUpdate update) {
    camera = update.apply(camera);
  }

  public CameraPosition getCameraPosition() {
    return camera;
  }

  public void setLocationSource(LocationSource source) {
    if (locationSource != null) {
      locationSource.deactivate();
    }
    locationSource = source;
    if (source != null) {
      // The listener passed here drops every location, so none reaches the map.
      source.activate(location -> {});
    }
  }

  public boolean isMyLocationEnabled() {
    return myLocationEnabled;
  }

  public void setMyLocationEnabled(boolean enabled) {
    if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException("ACCESS_FINE_LOCATION missing");
    }
    myLocationEnabled = enabled;
  }

  public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    infoWindowAdapter = adapter;
  }

  public View getInfoWindowView(Marker marker) {
    if (infoWindowAdapter == null) {
      return null;
    }
    View window = infoWindowAdapter.getInfoWindow(marker);
    return window != null ? window : infoWindowAdapter.getInfoContents(marker);
  }

  /**
   * The listener is dropped, so marker clicks never reach it here.
   */
  public void setOnMarkerClickListener(OnMarkerClickListener listener) {}

  /**
   * Padding is ignored here.
   */
  public void setPadding(int left, int top, int right, int bottom) {}

  public interface InfoWindowAdapter {
    View getInfoWindow(Marker marker);

    View getInfoContents(Marker marker);
  }

  public interface OnMarkerClickListener {
    boolean onMarkerClick(Marker marker);
  }
}
