// Stand-in for Google Play services' fused location (which needs the Play services app, absent
// here): only the members NovaViewModel calls, answered from Android's LocationManager.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The freshest location any enabled provider last reported, or null. */
    val lastLocation: Task<Location?>
        get() = TaskCompletionSource<Location?>().apply { setResult(freshestKnown()) }.task

    /** A current fix from GPS (high accuracy) or the network provider; null when none is enabled. */
    fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location?> {
        val source = TaskCompletionSource<Location?>()
        val providers = manager.getProviders(true)
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .let { if (priority == Priority.PRIORITY_HIGH_ACCURACY) it else it.reversed() }
            .firstOrNull { it in providers }
        // Below API 30, or with no enabled provider, this stub answers with the last known
        // location or null instead of requesting a current one as Play services' fused provider
        // does.
        if (provider == null || Build.VERSION.SDK_INT < 30) {
            source.setResult(provider?.let { manager.getLastKnownLocation(it) })
        } else {
            val signal = CancellationSignal()
            token?.onCanceledRequested { signal.cancel() }
            manager.getCurrentLocation(provider, signal, { it.run() }) { source.trySetResult(it) }
        }
        return source.task
    }

    private fun freshestKnown(): Location? =
        manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
}
