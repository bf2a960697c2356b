// Stand-in for Google's GoogleSignInAccount: from result extras.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;
import java.util.*;

public class GoogleSignInAccount {
  public static final String EXTRA_ID_TOKEN = "idToken";
  public static final String EXTRA_DISPLAY_NAME = "displayName";
  public static final String EXTRA_EMAIL = "email";
  public static final String EXTRA_PHOTO_URL = "photoUrl";
  /**
   * Every account built is kept here by its ID token for the FirebaseAuth stub to find, and none
   * is ever removed.
   */
  private static final Map<String, GoogleSignInAccount> ACCOUNTS = new HashMap<>();
  private final Intent data;

  GoogleSignInAccount(Intent data) {
    this.data = data;
    ACCOUNTS.put(getIdToken(), this);
  }

  public static GoogleSignInAccount forIdToken(String idToken) {
    return ACCOUNTS.get(idToken);
  }

  public String getIdToken() {
    return data.getStringExtra(EXTRA_ID_TOKEN);
  }

  public String getDisplayName() {
    return data.getStringExtra(EXTRA_DISPLAY_NAME);
  }

  public String getEmail() {
    return data.getStringExtra(EXTRA_EMAIL);
  }

  public Uri getPhotoUrl() {
    String photoUrl = data.getStringExtra(EXTRA_PHOTO_URL);
    return photoUrl == null ? null : Uri.parse(photoUrl);
  }
}
