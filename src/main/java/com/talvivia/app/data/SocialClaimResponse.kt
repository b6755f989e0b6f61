/*
 * Decoding fails unless all four keys are present, since no property has a default.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SocialClaimResponse(
    val task: String,
    val stack_awarded: Int,
    val already_claimed: Boolean,
    val stack: Int,
)
