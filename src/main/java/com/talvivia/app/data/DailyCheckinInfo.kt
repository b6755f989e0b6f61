/*
 * Serializable daily check-in state; missing fields fall back to the declared defaults.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DailyCheckinInfo(
    val streak: Int = 0,
    val can_checkin_today: Boolean = true,
    val reward: Int = 2500,
    val last_checkin_at: String? = null
)
