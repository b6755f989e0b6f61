/*
 * Runs a Sign-In-with-Solana request through the Mobile Wallet Adapter and folds every outcome
 * into a Result. A single adapter, built per instance with a fixed connection identity, receives
 * the payload. On success the first account's public key is Base58-encoded, the signed message is
 * decoded as UTF-8 and the signature is Base64-encoded into a WalletAuth.
 */
package com.talvivia.app.wallet

import android.net.Uri
import android.util.Base64
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.ConnectionIdentity
import com.solana.mobilewalletadapter.clientlib.MobileWalletAdapter
import com.solana.mobilewalletadapter.clientlib.TransactionResult
import com.solana.mobilewalletadapter.common.signin.SignInWithSolana

/**
 * Mobile Wallet Adapter (MWA) client — connects to a Solana wallet installed on this device
 * and runs a Sign-In-with-Solana authorize, returning the pubkey + the signed SIWS message
 * and signature.
 */
class WalletManager {

    private val adapter = MobileWalletAdapter(
        connectionIdentity = ConnectionIdentity(
            identityUri = Uri.parse("https://walletapp.example"),
            iconUri = Uri.parse("favicon.ico"),
            identityName = "Wallet App",
        )
    )

    /** Connect + sign-in with the `signIn` domain ("walletapp.example"). */
    suspend fun signIn(sender: ActivityResultSender): Result<WalletAuth> {
        return try {
            // Only the domain and statement are given; every other positional payload argument is
            // null.
            val payload = SignInWithSolana.Payload(
                "walletapp.example",
                null,
                "Sign in to Wallet App to verify your Genesis Node.",
                null, null, null, null, null, null, null, null, null,
            )
            when (val result = adapter.signIn(sender, payload)) {
                is TransactionResult.Success -> {
                    val auth = result.authResult
                    val signInResult = auth.signInResult
                    // Success can still arrive without a sign-in result, which is reported as a
                    // failure.
                    if (signInResult == null) {
                        Result.failure(Exception("Wallet returned no sign-in result."))
                    } else {
                        // first() throws if no accounts came back; the outer catch turns that into
                        // a failure.
                        val pubkey = Base58.encode(auth.accounts.first().publicKey)
                        val message = String(signInResult.signedMessage, Charsets.UTF_8)
                        // NO_WRAP keeps the encoded signature free of line breaks.
                        val signature = Base64.encodeToString(signInResult.signature, Base64.NO_WRAP)
                        Result.success(WalletAuth(pubkey, message, signature))
                    }
                }

                is TransactionResult.NoWalletFound ->
                    Result.failure(Exception("No MWA-compatible wallet found on this device."))

                is TransactionResult.Failure ->
                    Result.failure(result.e)
            }
        } catch (e: Exception) {
            // Adapter or decoding exceptions become a failed Result instead of propagating.
            Result.failure(e)
        }
    }
}
