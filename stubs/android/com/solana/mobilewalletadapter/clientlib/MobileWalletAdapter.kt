// Stand-in for the Mobile Wallet Adapter client library and for the wallet app it talks to, which
// no registry here serves: only the members WalletManager and NovaViewModel call. It acts as the
// wallet itself: it holds an Ed25519 key pair (JDK), writes the Sign-In-With-Solana message from the
// payload and signs it, so the backend can verify the signature against the Base58 address.
package com.solana.mobilewalletadapter.clientlib

import android.net.Uri
import androidx.activity.ComponentActivity
import com.solana.mobilewalletadapter.common.signin.SignInWithSolana
import com.talvivia.app.wallet.Base58
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature

/** What the app hands to the wallet to reach it from [activity]. */
class ActivityResultSender(val activity: ComponentActivity)

class ConnectionIdentity(val identityUri: Uri, val iconUri: Uri, val identityName: String)

class AuthorizedAccount(val publicKey: ByteArray)

class SignInResult(val signedMessage: ByteArray, val signature: ByteArray)

class AuthorizationResult(val accounts: List<AuthorizedAccount>, val signInResult: SignInResult?)

sealed class TransactionResult {
    class Success(val authResult: AuthorizationResult) : TransactionResult()
    class NoWalletFound(val message: String) : TransactionResult()
    class Failure(val message: String, val e: Exception) : TransactionResult()
}

class MobileWalletAdapter(val connectionIdentity: ConnectionIdentity) {

    /** Authorizes the app and signs the Sign-In-With-Solana message built from [payload]. */
    suspend fun signIn(sender: ActivityResultSender, payload: SignInWithSolana.Payload): TransactionResult = try {
        // The raw 32-byte Ed25519 key ends the X.509 encoding.
        val publicKey = walletKeys.public.encoded.takeLast(32).toByteArray()
        // sender and connectionIdentity go unused and NoWalletFound never occurs, whereas the
        // library launches a wallet app through the sender and reports when none is installed.
        val message = buildString {
            append(payload.domain).append(" wants you to sign in with your Solana account:\n")
            append(Base58.encode(publicKey))
            // Nonce, URI and time fields of the payload are left out here, unlike the standard
            // sign-in message.
            payload.statement?.let { append("\n\n").append(it) }
        }.toByteArray(Charsets.UTF_8)
        val signature = Signature.getInstance("Ed25519").run {
            initSign(walletKeys.private)
            update(message)
            sign()
        }
        TransactionResult.Success(AuthorizationResult(listOf(AuthorizedAccount(publicKey)), SignInResult(message, signature)))
    } catch (e: Exception) {
        TransactionResult.Failure(e.message ?: "Sign-in failed", e)
    }

    private companion object {
        /** The wallet's key pair, one for the whole process. */
        val walletKeys: KeyPair by lazy { KeyPairGenerator.getInstance("Ed25519").generateKeyPair() }
    }
}
