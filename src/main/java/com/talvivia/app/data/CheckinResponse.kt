/*
 * Serializable check-in result carrying the awarded stack, the streak, an already-checked-in flag
 * and the stack value.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckinResponse(
    val stack_awarded: Int,
    val streak: Int,
    val already_checked_in: Boolean,
    val stack: Int,
)
