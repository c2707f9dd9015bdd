// Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms:play-services-base,
// not on this build's class path). The Google Play services this app uses (cast, Firebase) are the
// stand-ins in stubs/, built into the app, so they are always present.
package com.google.android.gms.common

import android.content.Context

class GoogleApiAvailability private constructor() {

    /** ConnectionResult.SUCCESS: the stand-in services ship with the app. */
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
