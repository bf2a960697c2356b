// Stand-in for Google's SignInButton.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Extends Button with fixed text here, while the real SignInButton is a FrameLayout.
 */
public class SignInButton extends Button {
  public SignInButton(Context context) {
    this(context, null);
  }

  public SignInButton(Context context, AttributeSet attributes) {
    super(context, attributes);
    setText("Sign in");
  }
}
