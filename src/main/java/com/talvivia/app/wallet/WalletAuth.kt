package com.talvivia.app.wallet

/** A wallet sign-in: the Base58 address, the signed Sign-In-With-Solana message and its Base64 signature. */
data class WalletAuth(
    val address: String,
    val message: String,
    val signature: String,
)
