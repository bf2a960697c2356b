// Stand-in for Firebase's FirebaseDatabase.
package com.google.firebase.database;

public class FirebaseDatabase {
  public static FirebaseDatabase getInstance() {
    return new FirebaseDatabase();
  }

  /**
   * Does nothing here.
   */
  public void setPersistenceEnabled(boolean enabled) {}

  public DatabaseReference getReference() {
    return new DatabaseReference("");
  }
}
