package com.talvivia.app

import java.net.InetSocketAddress
import java.net.Socket

/**
 * Measures the round trip of a TCP connect to [host] ("host" or "host:port", port 443 when none
 * is given). Gives (true, milliseconds), or (false, null) when no connection is made within 5s.
 */
fun latencyProbe(host: String): Pair<Boolean, Double?> {
    val port = host.substringAfterLast(':', "").toIntOrNull()
    val addr = if (port != null) host.substringBeforeLast(':') else host
    return try {
        Socket().use { socket ->
            val start = System.nanoTime()
            socket.connect(InetSocketAddress(addr, port ?: 443), 5_000)
            true to (System.nanoTime() - start) / 1_000_000.0
        }
    } catch (e: Exception) {
        false to null
    }
}
