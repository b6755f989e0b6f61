/*
 * Serializable tier record holding a Double target, an Int reward and a completed flag.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class QuestTier(
    val tier: String,
    val target: Double,
    val reward: Int,
    val completed: Boolean,
)
