// Stand-in for Google's AdView.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
  public AdView(Context context) {
    super(context);
  }

  public AdView(Context context, AttributeSet attributes) {
    super(context, attributes);
  }

  /**
   * Does nothing here, while the real view fetches and shows an ad.
   */
  public void loadAd(AdRequest request) {}
}
