/*
 * Deserializable response; its snake_case property names serve directly as the JSON keys.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UnlockReferralResponse(
    val referral_code: String,
    val already_unlocked: Boolean,
    val stack_remaining: Int,
)
