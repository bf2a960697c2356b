/*
 * Shows the signed-in user's photo, name and email and switches between the sign-in and sign-out
 * buttons. All screen updates come from one Firebase auth state listener, which is added in
 * onStart and removed in onStop, so it only runs while the view exists. The sign-in button starts
 * the Google sign-in intent through the host MainActivity under RC_SIGN_IN, so the result goes to
 * that activity, not to this fragment. Sign-out clears both the Firebase session and the
 * activity's Google client, and the listener then shows the signed-out state.
 */
package br.com.welrenex.happypaw.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isGone
import androidx.fragment.app.Fragment

import br.com.welrenex.happypaw.GlideApp
import br.com.welrenex.happypaw.GlideOptions
import br.com.welrenex.happypaw.R
import br.com.welrenex.happypaw.activities.MainActivity

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.common.SignInButton
import com.google.firebase.auth.FirebaseAuth

import unnamed.RC_SIGN_IN

class LoginFragment : Fragment() {

    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Firebase calls this once when it is added and again on each sign-in or sign-out, so the
     * screen always matches the current user; because it uses requireView, it must not stay
     * registered after the view is gone.
     */
    private var authListener: FirebaseAuth.AuthStateListener = FirebaseAuth.AuthStateListener {
        // Signed in: the photo is loaded circle-cropped, the name and email fill the text fields,
        // and only the sign-out button stays visible.
        it.currentUser?.let { u ->
            GlideApp.with(this)
                .load(u.photoUrl)
                .apply(GlideOptions.circleCropTransform())
                .into(requireView().findViewById<ImageView>(R.id.profilePic))
            requireView().findViewById<TextView>(R.id.profileName).text = u.displayName
            requireView().findViewById<TextView>(R.id.profileEmail).text = u.email
            requireView().findViewById<SignInButton>(R.id.sign_in_button).visibility =
                View.GONE
            requireView().findViewById<AppCompatButton>(R.id.sign_out_button).visibility =
                View.VISIBLE
        } ?: run {
            // Signed out: the photo, name and email are reset and the button visibility is
            // reversed.
            GlideApp.with(this)
                .load("")
                .into(requireView().findViewById<ImageView>(R.id.profilePic))
            requireView().findViewById<TextView>(R.id.profileName).text = ""
            requireView().findViewById<TextView>(R.id.profileEmail).text = ""
            requireView().findViewById<SignInButton>(R.id.sign_in_button).visibility =
                View.VISIBLE
            requireView().findViewById<AppCompatButton>(R.id.sign_out_button).visibility =
                View.GONE
        }
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
            ): View? {
        val v = inflater.inflate(R.layout.fragment_login, container, false)
        // The host must be a MainActivity, because its googleApiClient builds the sign-in intent.
        v.findViewById<SignInButton>(R.id.sign_in_button).setOnClickListener {
            with(activity as MainActivity) {
                startActivityForResult(
                    Auth.GoogleSignInApi.getSignInIntent(googleApiClient),
                    RC_SIGN_IN
                )
            }
        }
        v.findViewById<AppCompatButton>(R.id.sign_out_button).setOnClickListener {
            with(activity as MainActivity) {
                // The qualifier makes auth refer to this fragment's field rather than to a member
                // of the activity receiver; the Firebase sign-out fires authListener, which
                // restores the signed-out view.
                this@LoginFragment.auth.signOut()
                Auth.GoogleSignInApi.signOut(googleApiClient)
            }
        }
        return v
    }

    override fun onStart() {
        super.onStart()
        // The login screen hides the toolbar; MyMapFragment shows it again in its own onStart.
        auth.addAuthStateListener(authListener)
        (activity as? MainActivity)?.findViewById<Toolbar>(R.id.toolbar)?.run {
            isGone = true
        }
    }

    override fun onStop() {
        super.onStop()
        // Paired with onStart so the listener never touches a view that has been stopped or
        // destroyed.
        auth.removeAuthStateListener(authListener)
    }

}
