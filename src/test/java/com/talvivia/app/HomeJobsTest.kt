/*
 * Home tab tests. Each starts from a freshly onboarded node and checks one flow by the messages it
 * shows: dashboard, heartbeat, claim, check-in, referral unlock, a social task or quests.
 */
package com.talvivia.app

import android.content.Intent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import com.talvivia.app.data.NovaApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeJobsTest : AppTest() {
    private fun home(): String = onboard().also { tab("Home") }

    @Test fun dashboardShowsTheNode() {
        home()
        tap("Refresh")
        see("Stack: 50000")
        see("Status: ")
        see("Rank: #")
        see("Claimed total: 0")
    }

    @Test fun heartbeatRefreshesDashboardAndQuests() {
        val node = home()
        tap("Heartbeat")
        see("Keep alive")
        see("Status: online")
        // The expected reputation is read from the backend after the heartbeat, so the screen only
        // has to agree with the server.
        see("Reputation: ${runBlocking { NovaApi(backend.url).dashboard(node).reputation }}")
    }

    @Test fun claimPreviewThenClaim() {
        home()
        tap("Heartbeat")
        see("Status: online")
        tap("Claim preview")
        see("Claimable: ")
        val preview = state.claimPreview!!
        // The fee is a tenth of the claimable amount with integer division; for example, 2345
        // claimable gives a fee of 234.
        assertEquals(preview.claimable / 10, preview.fee)
        tap("Claim")
        see("Claimed ${preview.net} STACK (fee ${preview.fee}) — Boost reset to x1.0")
        see("Claimable: 0")
        see("Next claim: ")
        // A second claim right after the first finds nothing left and must say so.
        tap("Claim")
        see("Nothing to claim yet")
    }

    @Test fun dailyCheckinOncePerDay() {
        home()
        tap("Daily check-in")
        see("+2500 STACK — streak 1")
        tap("Daily check-in")
        see("Already checked in today — streak 1")
    }

    @Test fun unlockReferralCodeShowsItsCostAndTheCode() {
        home()
        tap("Unlock referral code (10000 STACK)")
        see("Unlocked! Your referral code: REF-")
        // The starting 50000 minus the 10000 unlock cost.
        see("Stack: 40000")
    }

    @Test fun socialTaskOpensItsLinkAndClaimsOnce() {
        home()
        tap("Open Twitter")
        // Robolectric records the started activity instead of opening it; the view link must point
        // at the backend URL.
        val opened: Intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.startsWith(backend.url))
        tap("Claim Twitter")
        see("+10000 STACK")
        see("Twitter ✓ done")
        tap("Claim Twitter")
        see("Already claimed")
    }

    @Test fun questsShowTiersWithTheirProgress() {
        home()
        tap("Quests")
        see("bronze 1 heartbeats — +1000")
        see("gold 20 heartbeats — +5000")
        // The bronze heartbeat tier is completed, so TierProgress reports it full.
        rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 0f..1f))).fetchSemanticsNodes().isNotEmpty()
            .let(::assertTrue)
    }
}
