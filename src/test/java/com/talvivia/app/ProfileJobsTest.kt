/*
 * Profile tab tests. They cover server URL persistence, account and wallet setup, node creation
 * with a referral, the relay service, NFT details and the leaderboard, checked both on screen and
 * in the "nova" shared preferences.
 */
package com.talvivia.app

import android.content.Context
import android.content.Intent
import com.talvivia.app.relay.RelayService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ProfileJobsTest : AppTest() {
    private val prefs get() = rule.activity.getSharedPreferences("nova", Context.MODE_PRIVATE)

    @Test fun serverUrlPersistsAndAChangeResetsTheNode() {
        onboard()
        type("Server URL", backend.url + "/")
        tap("Save")
        see("Server URL saved")
        // A URL saved with a trailing slash is stored without it.
        assertEquals(backend.url, prefs.getString("server_url", null))
        type("Server URL", "http://localhost:1")
        tap("Save")
        // Moving to another server clears the node both in state and in the saved preferences.
        see("Server URL saved — account/node reset for new server")
        assertNull(state.nodeId)
        assertNull(prefs.getString("node_id", null))
    }

    @Test fun createAccountNeedsAReachableServerUrl() {
        tab("Profile")
        // An empty URL is refused before any request. A localhost URL on port 1 fails with the
        // connection message, and only the running backend succeeds.
        type("Server URL", "")
        tap("Save")
        tap("Create account")
        see("Set Server URL first")
        type("Server URL", "http://localhost:1")
        tap("Save")
        tap("Create account")
        see("Couldn't reach the Acme server — check your internet connection.")
        type("Server URL", backend.url)
        tap("Save")
        tap("Create account")
        see("Account created: user-")
    }

    @Test fun connectWalletShowsTheAddressAndKeepsTheSession() {
        tab("Profile")
        type("Server URL", backend.url)
        tap("Save")
        tap("Connect wallet")
        see("Wallet connected")
        see("Wallet: ${state.walletAddress}")
        assertTrue(prefs.getString("session_token", null)!!.isNotEmpty())
    }

    @Test fun createNodeNeedsAWalletAndAppliesAReferral() {
        tab("Profile")
        // Tapped before any wallet is connected, Create node refuses. The referral code then comes
        // from another player who unlocked one.
        tap("Create node")
        see("Connect wallet first")
        val (api, referrer) = otherPlayer()
        val code = runBlocking { api.unlockReferralCode(referrer).referral_code }
        val node = onboard(referral = code)
        see("Node created: $node (referral bonus applied)")
        see("Node: $node")
    }

    @Test fun relaySharingRunsTheServiceThatCreditsTheNode() {
        tab("Profile")
        tapTag("Relay sharing switch")
        see("Create a node first")
        val node = onboard()
        // Both counters are read before the switch, so the wait below proves a new relay report
        // and new credit.
        val before = backend.stackOf(node)
        val reports = backend.relayReports
        tapTag("Relay sharing switch")
        val app = shadowOf(rule.activity.application)
        val intent: Intent = app.nextStartedService
        assertEquals(RelayService::class.java.name, intent.component!!.className)
        // Robolectric only records the start request, so the service is built and started by hand
        // from the recorded intent.
        val service = Robolectric.buildService(RelayService::class.java, intent).create().startCommand(0, 1)
        rule.waitUntil(15_000) { backend.relayReports > reports && backend.stackOf(node) > before }
        tapTag("Relay sharing switch")
        // Turning the switch off must issue a stop for the same service and leave relaySharing
        // false.
        assertEquals(RelayService::class.java.name, app.nextStoppedService.component!!.className)
        service.destroy()
        assertFalse(state.relaySharing)
    }

    @Test fun loadNftShowsTheMetadataImage() {
        val node = onboard()
        tap("Load NFT")
        see("Mint status: minted")
        see("Image: ${backend.url}/nft/$node/")
        see("Explorer: ${backend.url}/explorer/")
    }

    @Test fun leaderboardListsNodesByStack() {
        val node = onboard()
        tap("Leaderboard")
        // A node created with an empty country is listed as Unknown, with the 50000 starting
        // stack.
        see("$node Unknown 50000")
        see("#1 ")
    }
}
