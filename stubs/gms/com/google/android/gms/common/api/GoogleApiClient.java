// Stand-in for Google's GoogleApiClient: connects at once.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import com.google.android.gms.common.ConnectionResult;
import java.util.*;

public class GoogleApiClient {
  private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

  /**
   * Calls each onConnected at once with a null hint, while the real client connects
   * asynchronously, and failure listeners are never called here.
   */
  public void connect() {
    for (var callback : callbacks) {
      callback.onConnected(null);
    }
  }

  public void disconnect() {}

  public interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }

  public static class Builder {
    private final GoogleApiClient client = new GoogleApiClient();

    public Builder(Context context) {}

    public Builder addApi(Api<?> api, Object... options) {
      return this;
    }

    public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
      client.callbacks.add(listener);
      return this;
    }

    public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
      return this;
    }

    public GoogleApiClient build() {
      return client;
    }
  }
}
