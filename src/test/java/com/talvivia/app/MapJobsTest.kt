/*
 * Map tab tests. Location comes from a simulated GPS reading with the permission granted, and
 * other players are added through NovaApi so the nearby list, territories and battles have
 * entries.
 */
package com.talvivia.app

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MapJobsTest : AppTest() {
    /** Grants the location permission and lets the GPS report Helsinki, then shares it from the Map tab. */
    private fun shareLocation() {
        val app = rule.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 60.1699; longitude = 24.9384; accuracy = 5f
            // time is what the location client's freshestKnown compares when picking the newest
            // reading, so both timestamps are set to now.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        tab("Map")
        tap("Share location now")
        see("My location: 60.1699, 24.9384")
    }

    @Test fun locationSharingAsksForThePermission() {
        onboard()
        tab("Map")
        tapTag("Location sharing switch")
        assertTrue(state.locationSharing)
        tap("Share location now")
        // Robolectric records the permission request instead of showing a dialog. The test answers
        // it on the UI thread with a denial for every requested permission.
        val ask = shadowOf(rule.activity).lastRequestedPermission
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        see("Location permission not granted")
        shareLocation()
    }

    @Test fun globalViewNearbyAndTerritories() {
        // The other node's heartbeat uses coordinates different from the shared location, and it
        // must still appear in the nearby list and as a territory owner.
        val (_, other) = otherPlayer(60.25, 25.05)
        onboard()
        shareLocation()
        tapTag("Global view switch")
        tap("Nearby")
        see("$other — ")
        tap("Territories")
        see("— owner $other")
    }

    @Test fun cardSpawnsAndOpen() {
        onboard()
        shareLocation()
        tap("Card spawns")
        see("common — 0.05 km, 1000 STACK")
        see("out of range")
        tapTag("open ${state.spawns.first().id}")
        see("— -1000 STACK, 49000 left")
    }

    @Test fun battlesCreateCancelJoinAndResolve() {
        onboard()
        shareLocation()
        tap("Create battle")
        see("Battle created — waiting for 2 more players nearby")
        see("My battles (1)")
        tapTag("cancel ${state.battles!!.my_battles.single().id}")
        see("Battle cancelled — stakes refunded")
        // After the create-and-cancel refund path, two more players create and join a battle
        // through NovaApi, so the app's own join completes it and it resolves.
        val (first, firstNode) = otherPlayer()
        val (second, secondNode) = otherPlayer()
        val battle = runBlocking { first.createBattle(firstNode).id.also { second.joinBattle(secondNode, it) } }
        tap("Battles")
        tapTag("join $battle")
        see("Battle resolved — ")
    }
}
