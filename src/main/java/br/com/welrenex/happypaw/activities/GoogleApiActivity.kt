/*
 * Base activity that owns one Google API client combining Google sign-in (asking for an ID token
 * and email), Places geo data and detection, and location services. The client is connected in
 * onCreate and disconnected in onDestroy. A suspended connection is retried at once. Successful
 * and failed connections do nothing unless subclasses override them.
 */
package br.com.welrenex.happypaw.activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.places.Places

import br.com.welrenex.happypaw.R

abstract class GoogleApiActivity : AppCompatActivity(), GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    /**
     * Lazy, so the builder first runs in onCreate, when getString can resolve the web client ID.
     * This activity is registered as both callback and failure listener.
     */
    internal val googleApiClient : GoogleApiClient by lazy {
        GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build()
                )
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        googleApiClient.connect()
    }

    override fun onDestroy() {
        googleApiClient.disconnect()
        super.onDestroy()
    }

    override fun onConnected(bundle: Bundle?) {

    }

    override fun onConnectionSuspended(i: Int) {
        // Reconnects with the same client. Any number of suspensions triggers a new attempt each
        // time.
        googleApiClient.connect()
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

}
