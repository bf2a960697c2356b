// Stand-in for Firebase's FirebaseUser.
package com.google.firebase.auth;

import android.net.Uri;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class FirebaseUser {
  private final GoogleSignInAccount account;

  FirebaseUser(GoogleSignInAccount account) {
    this.account = account;
  }

  public String getUid() {
    // Derived here from the ID token's hash code.
    return Integer.toHexString(account.getIdToken().hashCode());
  }

  public String getDisplayName() {
    return account.getDisplayName();
  }

  public String getEmail() {
    return account.getEmail();
  }

  public Uri getPhotoUrl() {
    return account.getPhotoUrl();
  }
}
