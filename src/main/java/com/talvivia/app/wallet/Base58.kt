package com.talvivia.app.wallet

/** Minimal Base58 encoder (Bitcoin/Solana alphabet) — used to render wallet pubkeys. */
object Base58 {
    private val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".toCharArray()

    // Reverse lookup from character code to alphabet index; -1 for characters outside the alphabet.
    private val INDEX = IntArray(128) { -1 }.also { index ->
        for ((i, c) in ALPHABET.withIndex()) index[c.code] = i
    }

    fun encode(input: ByteArray): String {
        if (input.isEmpty()) return ""

        // Count leading zero bytes — each maps to a leading '1' in the output.
        var zeros = 0
        // A leading zero byte adds no digits below, so each one must be emitted here as '1'.
        while (zeros < input.size && input[zeros].toInt() == 0) zeros++

        // base58 encode; digits are stored least significant first
        val digits = ByteArray(input.size * 2)
        var length = 0
        for (b in input) {
            var carry = b.toInt() and 0xFF
            // Multiplies the number so far by 256 and adds b, keeping every digit below 58.
            for (j in 0 until length) {
                carry += (digits[j].toInt() and 0xFF) shl 8
                digits[j] = (carry % 58).toByte()
                carry /= 58
            }
            while (carry > 0) {
                digits[length++] = (carry % 58).toByte()
                carry /= 58
            }
        }

        val sb = StringBuilder()
        repeat(zeros) { sb.append('1') }
        // For [0x00, 0x3A]: one '1', then digits 0 and 1 give "121".
        for (j in length - 1 downTo 0) sb.append(ALPHABET[digits[j].toInt() and 0xFF])
        return sb.toString()
    }
}
