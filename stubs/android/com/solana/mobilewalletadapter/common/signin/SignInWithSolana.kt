// Stand-in for the Mobile Wallet Adapter's Sign-In-With-Solana payload (see MobileWalletAdapter.kt).
package com.solana.mobilewalletadapter.common.signin

import android.net.Uri

object SignInWithSolana {
    /** The fields of a sign-in request; the wallet writes domain, address and statement into the message. */
    class Payload(
        val domain: String,
        val address: String?,
        val statement: String?,
        val uri: Uri?,
        val version: String?,
        val chainId: String?,
        val nonce: String?,
        val issuedAt: String?,
        val expirationTime: String?,
        val notBefore: String?,
        val requestId: String?,
        val resources: Array<Uri>?,
    )
}
