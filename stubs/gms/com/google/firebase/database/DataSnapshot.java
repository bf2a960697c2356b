// Stand-in for Firebase's DataSnapshot.
package com.google.firebase.database;

import java.util.*;

public class DataSnapshot {
  private final Object value;

  DataSnapshot(Object value) {
    this.value = value;
  }

  /**
   * Accepts any path here, where Firebase rejects keys containing . # $ [ or ].
   */
  public DataSnapshot child(String path) {
    Object node = value;
    for (String key : path.split("/")) {
      node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
    }
    return new DataSnapshot(node);
  }

  public Object getValue() {
    return copy(value);
  }

  static Object copy(Object value) {
    if (!(value instanceof Map)) {
      return value;
    }
    var copy = new HashMap<String, Object>();
    for (var entry : ((Map<?, ?>) value).entrySet()) {
      copy.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
    }
    return copy;
  }
}
