// Part of the stand-in for the app's backend (see NovaBackend.kt): Base58 and Ed25519 checks of wallet sign-ins.
package com.talvivia.backend

import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

private const val B58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

/** Base58 (Bitcoin/Solana alphabet) to bytes; each leading '1' is a leading zero byte. Null if not Base58. */
internal fun base58Decode(s: String): ByteArray? {
    var n = BigInteger.ZERO
    for (ch in s) {
        val d = B58.indexOf(ch)
        if (d < 0) return null
        n = n.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(d.toLong()))
    }
    val body = if (n.signum() == 0) ByteArray(0) else n.toByteArray().let { if (it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it }
    return ByteArray(s.takeWhile { it == '1' }.length) + body
}

private val ED25519_X509_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)

/** True when [signatureB64] (standard Base64) is an Ed25519 signature of [message] (UTF-8) by the key [address] (Base58, 32 bytes). */
internal fun verifyEd25519(address: String, message: String, signatureB64: String): Boolean = try {
    val raw = base58Decode(address)
    if (raw == null || raw.size != 32) {
        false
    } else {
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(ED25519_X509_PREFIX + raw))
        Signature.getInstance("Ed25519").run {
            initVerify(key)
            update(message.toByteArray(Charsets.UTF_8))
            verify(Base64.getDecoder().decode(signatureB64))
        }
    }
} catch (e: Exception) {
    false
}

/** A 1x1 PNG served as every NFT's image. */
internal val NFT_PNG: ByteArray = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
