package com.talvivia.app.data

import kotlinx.serialization.Serializable

/**
 * The wallet the server accepted and the session token to send on later requests; a missing
 * token decodes as null.
 */
@Serializable
data class WalletConnectResponse(
    val address: String,
    val session_token: String? = null,
)
