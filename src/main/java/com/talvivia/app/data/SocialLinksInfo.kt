/*
 * Holds five optional social-link strings; any field missing from decoded input stays null.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SocialLinksInfo(
    val twitter_connect: String? = null,
    val channel_subscribe: String? = null,
    val social_share: String? = null,
    val discord_connect: String? = null,
    val telegram_connect: String? = null
)
