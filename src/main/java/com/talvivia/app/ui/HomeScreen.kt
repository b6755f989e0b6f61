package com.talvivia.app.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.talvivia.app.NovaViewModel
import com.talvivia.app.UiState

private fun num(d: Double) = if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()

@Composable
fun HomeScreen(vm: NovaViewModel, state: UiState) {
    LaunchedEffect(Unit) { vm.refreshDashboard() }
    val ctx = LocalContext.current
    val d = state.dashboard
    Screen(state) {
        item {
            Column {
                Btns("Refresh" to vm::refreshDashboard, "Heartbeat" to vm::heartbeat)
                Btns("Claim preview" to vm::loadClaim, "Claim" to vm::doClaim)
                Btns("Daily check-in" to vm::checkin, "Quests" to vm::loadQuests)
                Btn("Unlock referral code (${d?.referral_code_unlock_cost ?: 10000} STACK)", onClick = vm::unlockReferralCode)
            }
        }
        if (d != null) item {
            Column {
                listOfNotNull(
                    "Status: ${d.status}", "Stack: ${d.stack}", "Reputation: ${d.reputation}", "Rank: #${d.rank}",
                    "Tasks: ${d.tasks}", "Mint boosts: ${d.mint_boosts}", "Claimed total: ${d.claimed_total}",
                    d.referral_code?.let { "Referral code: $it" }, "Check-in streak: ${d.daily_checkin.streak}",
                ).forEach { Text(it) }
            }
        }
        state.claimPreview?.let { c ->
            item {
                Column {
                    listOfNotNull(
                        "Claimable: ${c.claimable}", "Fee: ${c.fee}", "Net: ${c.net}", "Boost: x${c.boost}",
                        c.next_claim_at?.let { "Next claim: $it" },
                    ).forEach { Text(it) }
                }
            }
        }
        if (d != null) {
            val t = d.social_tasks
            val l = d.social_links
            val social = listOf(
                SocialRow("twitter_connect", "Twitter", t.twitter_connect, l.twitter_connect),
                SocialRow("channel_subscribe", "Channel", t.channel_subscribe, l.channel_subscribe),
                SocialRow("social_share", "Share", t.social_share, l.social_share),
                SocialRow("discord_connect", "Discord", t.discord_connect, l.discord_connect),
                SocialRow("telegram_connect", "Telegram", t.telegram_connect, l.telegram_connect),
            )
            item { Text("Social tasks (+${d.social_task_reward} STACK each)", style = MaterialTheme.typography.titleMedium) }
            items(social.size) { i ->
                val s = social[i]
                Column {
                    Text(if (s.done) "${s.name} ✓ done" else s.name)
                    Btns("Open ${s.name}" to {
                        try {
                            s.link?.let { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
                        } catch (_: ActivityNotFoundException) {
                        }
                    }, "Claim ${s.name}" to { vm.claimSocialTask(s.key) })
                }
            }
        }
        state.quests?.quests?.let { qs ->
            items(qs.size) { i ->
                val q = qs[i]
                Column {
                    Text(q.name, style = MaterialTheme.typography.titleMedium)
                    Text(q.description)
                    q.tiers.forEach { tier ->
                        LinearProgressIndicator(
                            progress = TierProgress(tier, (q.current / tier.target).toFloat().coerceIn(0f, 1f)),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text("${tier.tier} ${num(tier.target)} ${q.unit} — +${tier.reward}")
                    }
                }
            }
        }
    }
}

private class SocialRow(val key: String, val name: String, val done: Boolean, val link: String?)
