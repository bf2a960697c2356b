/*
 * Sets up process-wide state at startup: exposes the running Application through a static holder,
 * enables offline disk persistence for the Realtime Database, then starts the ads SDK.
 */
package br.com.welrenex.happypaw

import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication

import com.google.android.gms.ads.MobileAds
import com.google.firebase.database.FirebaseDatabase

class App : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        val database = FirebaseDatabase.getInstance()
        // This has to run before any other use of the database instance.
        database.setPersistenceEnabled(true)

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
    }

    companion object {

        /**
         * Stays null until onCreate runs.
         */
        var instance: App? = null
            private set
    }

}
