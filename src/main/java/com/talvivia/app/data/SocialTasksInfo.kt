/*
 * Holds serializable boolean flags for social tasks; each defaults to false, so a field missing
 * from decoded input reads as false.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SocialTasksInfo(
    val twitter_connect: Boolean = false,
    val channel_subscribe: Boolean = false,
    val social_share: Boolean = false,
    val discord_connect: Boolean = false,
    val telegram_connect: Boolean = false
)
