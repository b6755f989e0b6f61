/*
 * Holds the dashboard payload decoded with kotlinx.serialization, with snake_case property names
 * that serve as the JSON keys.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

/**
 * The first six fields have no default, so decoding fails if any is absent; the others fall back
 * to their defaults.
 */
@Serializable
data class DashboardResponse(
    val status: String,
    val node_id: String,
    val reputation: Int,
    val stack: Int,
    val tasks: Int,
    val rank: Int,
    val mint_boosts: Int = 0,
    val claimed_total: Int = 0,
    val referral_code: String? = null,
    val referral_code_unlock_cost: Int = 10000,
    val daily_checkin: DailyCheckinInfo = DailyCheckinInfo(),
    val social_tasks: SocialTasksInfo = SocialTasksInfo(),
    val social_task_reward: Int = 10000,
    val social_links: SocialLinksInfo = SocialLinksInfo()
)
