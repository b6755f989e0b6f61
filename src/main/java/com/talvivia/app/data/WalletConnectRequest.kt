/*
 * Wallet address, signature and message payload; user_id defaults to null when absent.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WalletConnectRequest(
    val wallet_address: String,
    val signature: String,
    val message: String,
    val user_id: String? = null,
)
