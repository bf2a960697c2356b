// Stand-in for Firebase's DatabaseReference: an in-memory tree.
package com.google.firebase.database;

import java.util.*;

public class DatabaseReference {
  private static final Map<String, Object> HOLDER = new HashMap<>();
  private final String path;

  DatabaseReference(String path) {
    this.path = path;
  }

  public DatabaseReference child(String pathString) {
    return new DatabaseReference((path + "/" + pathString).replaceAll("/+", "/"));
  }

  @SuppressWarnings("unchecked")
  public void setValue(Object value) {
    String[] keys = path.split("/");
    synchronized (HOLDER) {
      Map<String, Object> node = HOLDER;
      for (int i = 0; i < keys.length - 1; i++) {
        node = (Map<String, Object>) node.compute(keys[i], (key, old) -> old instanceof Map ? old : new HashMap<>());
      }
      node.compute(keys[keys.length - 1], (key, old) -> DataSnapshot.copy(value));
    }
  }

  /**
   * Answers at once on the calling thread from the shared in-memory tree, and onCancelled is never
   * called.
   */
  public void addListenerForSingleValueEvent(ValueEventListener listener) {
    synchronized (HOLDER) {
      listener.onDataChange(new DataSnapshot(new DataSnapshot(HOLDER).child(path).getValue()));
    }
  }
}
