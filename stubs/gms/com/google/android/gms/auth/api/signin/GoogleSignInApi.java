// Stand-in for Google's GoogleSignInApi.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
  public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

  public Intent getSignInIntent(GoogleApiClient client) {
    return new Intent(ACTION_SIGN_IN);
  }

  public GoogleSignInResult getSignInResultFromIntent(Intent data) {
    // Success here only means the ID token extra is present, with no real sign-in result parsed.
    boolean signedIn = data.hasExtra(GoogleSignInAccount.EXTRA_ID_TOKEN);
    return new GoogleSignInResult(signedIn ? new GoogleSignInAccount(data) : null);
  }

  public void signOut(GoogleApiClient client) {}
}
