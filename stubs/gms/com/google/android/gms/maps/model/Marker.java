// Stand-in for Google's Marker.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {
  private final GoogleMap map;
  private final MarkerOptions options;
  private Object tag;
  private boolean visible = true;

  public Marker(GoogleMap map, MarkerOptions options) {
    this.map = map;
    this.options = options;
  }

  public LatLng getPosition() {
    return options.position;
  }

  public Object getTag() {
    return tag;
  }

  public void setTag(Object tag) {
    this.tag = tag;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /**
   * Only asks the adapter for a view and drops it, so nothing is shown.
   */
  public void showInfoWindow() {
    map.getInfoWindowView(this);
  }

  public void hideInfoWindow() {}
}
