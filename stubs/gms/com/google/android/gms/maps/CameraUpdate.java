// Stand-in for Google's CameraUpdate.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import java.util.function.UnaryOperator;

/**
 * A plain function on CameraPosition here; the real CameraUpdate is an opaque final class.
 */
public interface CameraUpdate extends UnaryOperator<CameraPosition> {}
