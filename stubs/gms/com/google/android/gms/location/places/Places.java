// Stand-in for Google's Places.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public class Places {
  public static final Api<Void> GEO_DATA_API = new Api<>();
  public static final Api<Void> PLACE_DETECTION_API = new Api<>();
}
