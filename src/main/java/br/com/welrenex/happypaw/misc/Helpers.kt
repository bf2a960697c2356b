/*
 * Reports whether a location can currently be obtained: isLocationObtainable requires the GPS or
 * network provider to be enabled and every permission in LOCATION_PERMISSION to be granted. The
 * provider checks return false instead of throwing when the location service lookup or query
 * fails.
 */
package br.com.welrenex.happypaw.misc

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.app.ActivityCompat
import unnamed.LOCATION_PERMISSION

object Helpers {
    @Suppress("BooleanMethodIsAlwaysInverted")
    fun hasPermissions(ctx: Context, perms: Array<String>): Boolean {
        // Below API 23 (M), permissions are granted at install time, so the loop is skipped and
        // true is returned; an empty array also yields true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            perms.forEach {
                if (ActivityCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED)
                    return false
            }
        }
        return true
    }

    fun isGpsEnabled(ctx: Context): Boolean {
        return try {
            (ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (e: Throwable) {
            false
        }
    }

    fun isNetworkEnabled(ctx: Context): Boolean {
        return try {
            (ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (e: Throwable) {
            false
        }
    }

    fun isGpsOrNetworkEnabled(ctx: Context): Boolean {
        return isGpsEnabled(ctx) || isNetworkEnabled(ctx)
    }

    fun isLocationObtainable(ctx: Context): Boolean {
        return (isGpsOrNetworkEnabled(ctx)
                && hasPermissions(ctx, LOCATION_PERMISSION))
    }
}
