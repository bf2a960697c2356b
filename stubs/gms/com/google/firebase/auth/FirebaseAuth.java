// Stand-in for Firebase's FirebaseAuth.
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import java.util.*;

public class FirebaseAuth {
  private static final FirebaseAuth INSTANCE = new FirebaseAuth();
  private final List<AuthStateListener> listeners = new ArrayList<>();
  private FirebaseUser currentUser;

  public static FirebaseAuth getInstance() {
    return INSTANCE;
  }

  public FirebaseUser getCurrentUser() {
    return currentUser;
  }

  /**
   * Succeeds only for a token a GoogleSignInAccount here was built with, and listeners run before
   * the already complete task returns.
   */
  public Task<AuthResult> signInWithCredential(AuthCredential credential) {
    var account = GoogleSignInAccount.forIdToken(credential.idToken);
    if (account == null) {
      return new Task<>(false);
    }
    currentUser = new FirebaseUser(account);
    notifyListeners();
    return new Task<>(true);
  }

  public void signOut() {
    currentUser = null;
    notifyListeners();
  }

  public void addAuthStateListener(AuthStateListener listener) {
    listeners.add(listener);
    listener.onAuthStateChanged(this);
  }

  public void removeAuthStateListener(AuthStateListener listener) {
    listeners.remove(listener);
  }

  private void notifyListeners() {
    for (var listener : new ArrayList<>(listeners)) {
      listener.onAuthStateChanged(this);
    }
  }

  public interface AuthStateListener {
    void onAuthStateChanged(FirebaseAuth auth);
  }
}
