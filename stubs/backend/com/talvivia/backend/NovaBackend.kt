/*
 * A stand-in for the app's backend, for tests and the local start; NOT the real server.
 * Plain JDK HttpServer, all state in memory (lost on stop), every answer follows from the
 * requests it got. Paths, methods and bodies are the ones com.talvivia.app.data.NovaApi uses;
 * errors are non-2xx with {"detail": "..."}. Rule numbers are the constants at the top of State.kt.
 */
package com.talvivia.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.talvivia.app.data.*
import com.talvivia.app.relay.RelayJob
import com.talvivia.app.relay.RelayReport
import com.talvivia.app.relay.RelayReportResponse
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class NovaBackend(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    private var pool: ExecutorService? = null
    private val st = State()

    val url: String = "http://localhost:${server.address.port}"

    /** Relay reports received (any outcome). */
    val relayReports: Int get() = synchronized(st) { st.relayReports }

    fun stackOf(nodeId: String): Int = synchronized(st) { st.node(nodeId).stack }

    fun start(): NovaBackend {
        pool = Executors.newFixedThreadPool(8).also { server.executor = it }
        server.createContext("/") { ex -> serve(ex) }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        pool?.shutdownNow()
    }

    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json")

    private class Call(val ex: HttpExchange, val method: String, val seg: List<String>, val query: Map<String, String>) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8) // read before taking the lock
        val token: String? = ex.requestHeaders.getFirst("Authorization")
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        /** Base URL as the client reached us (so links work from an emulator too). */
        val base: String = ex.requestHeaders.getFirst("Host")?.let { "http://$it" } ?: ""
        inline fun <reified T> read(): T = try {
            NovaApi.json.decodeFromString<T>(body)
        } catch (e: IllegalArgumentException) {
            fail(400, "Malformed request: " + (e.message ?: "bad JSON").lineSequence().first())
        }
        fun num(name: String, default: Double): Double {
            val v = query[name] ?: return default
            return v.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0 } ?: fail(400, "Bad $name: $v")
        }
    }

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val raw = ex.requestURI.rawPath ?: "/"
            val seg = raw.trim('/').split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val call = Call(ex, ex.requestMethod.uppercase(), seg, query)
            synchronized(st) { route(call) } ?: error(404, "Not found: ${ex.requestMethod} $raw")
        } catch (e: HttpError) {
            error(e.code, e.message ?: "Error")
        } catch (e: Exception) {
            error(500, "Stand-in backend error: $e")
        }
        try {
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            ex.responseBody.use { it.write(reply.body) }
        } catch (_: Exception) {
        } finally {
            ex.close()
        }
    }

    private fun error(code: Int, detail: String) =
        Reply(code, buildJsonObject { put("detail", detail) }.toString().toByteArray())

    private inline fun <reified T> ok(v: T) = Reply(200, out.encodeToString(v).toByteArray())

    private fun text(s: String) = Reply(200, s.toByteArray(), "text/plain; charset=utf-8")

    /** Returns null for an unknown path. Runs under the state lock. */
    private fun route(c: Call): Reply? {
        val s = c.seg
        val base = c.base.ifEmpty { url }
        val get = c.method == "GET"
        val post = c.method == "POST"
        if (post) return when (s.joinToString("/")) {
            "users" -> ok(CreateUserResponse(st.newUser()))
            "wallet/connect" -> ok(st.connect(c.read()))
            "nodes" -> ok(st.createNode(c.read(), c.token))
            "nodes/heartbeat" -> ok(st.heartbeat(c.read()))
            "claim" -> ok(st.claim(c.read<ClaimRequest>().node_id))
            "checkin" -> ok(st.checkin(c.read<CheckinRequest>().node_id))
            "social/claim" -> c.read<SocialClaimRequest>().let { ok(st.socialClaim(it.node_id, it.task)) }
            "referral/unlock" -> ok(st.unlockReferral(c.read<UnlockReferralRequest>().node_id))
            "cards/open" -> c.read<OpenCardRequest>().let { ok(st.openCard(it.node_id, it.spawn_id)) }
            "cards/fuse" -> ok(st.fuse(c.read()))
            "market/list" -> ok(st.list(c.read()))
            "market/cancel" -> c.read<CancelListingRequest>().let { ok(st.cancelListing(it.node_id, it.listing_id)) }
            "market/buy" -> c.read<BuyListingRequest>().let { ok(st.buy(it.node_id, it.listing_id)) }
            "battles/create" -> ok(st.createBattle(c.read<CreateBattleRequest>().node_id))
            "battles/join" -> c.read<JoinBattleRequest>().let { ok(st.joinBattle(it.node_id, it.battle_id)) }
            "battles/cancel" -> c.read<CancelBattleRequest>().let { ok(st.cancelBattle(it.node_id, it.battle_id)) }
            "probes/submit" -> ok(st.submitProbe(c.read()))
            "relay/report" -> ok(st.relayReport(c.read<RelayReport>()))
            else -> null
        }
        if (!get) return null
        if (s.size == 3 && s[0] == "nodes") {
            val id = s[1]
            return when (s[2]) {
                "dashboard" -> ok(st.dashboard(id, base))
                "nearby" -> ok(st.nearby(id, c.num("radius_km", 50.0)))
                "territories" -> ok(st.territories(id, c.num("radius_km", 50.0)))
                "quests" -> ok(st.quests(id))
                "claim" -> ok(st.claimPreview(id))
                "nft" -> ok(st.nft(id, base))
                "cards" -> st.node(id).let { ok(CardsResponse(id, it.cards.size, it.cards.toList())) }
                "spawns" -> ok(st.spawns(id))
                "listings" -> ok(st.myListings(id))
                "battles" -> ok(st.battles(id))
                "probes" -> ok(st.probes(id, base.removePrefix("http://")))
                else -> null
            }
        }
        return when {
            s == listOf("market") -> ok(st.browse(c.token))
            s == listOf("leaderboard") -> {
                val limit = c.query["limit"]?.let { it.toIntOrNull()?.takeIf { n -> n > 0 } ?: fail(400, "Bad limit: $it") } ?: 50
                ok(st.leaderboard(limit))
            }
            s.size == 4 && s[0] == "nodes" && s[2] == "relay" && s[3] == "next" ->
                st.relayNext(s[1]).let { ok(RelayJob(it, "$base/relay/blob/$it")) }
            s.size == 3 && s[0] == "relay" && s[1] == "blob" -> {
                st.relayJobs[s[2]] ?: fail(404, "Relay request not found")
                Reply(200, ByteArray(RELAY_BLOB_BYTES) { (it % 251).toByte() }, "application/octet-stream")
            }
            s.size == 2 && s[0] == "social" && s[1] in SOCIAL_TASKS -> text("Stand-in page for social task ${s[1]}")
            s.size == 2 && s[0] == "explorer" -> text("Stand-in explorer page for ${s[1]}")
            s.size == 3 && s[0] == "nft" && s[2] == "metadata.json" -> {
                val n = st.node(s[1])
                Reply(200, buildJsonObject {
                    put("name", "Genesis Node #${n.seq}")
                    put("image", "$base/nft/${n.id}/image.png")
                }.toString().toByteArray())
            }
            s.size == 3 && s[0] == "nft" && s[2] == "image.png" -> st.node(s[1]).let { Reply(200, NFT_PNG, "image/png") }
            else -> null
        }
    }

    companion object {
        private val out = Json { encodeDefaults = true; explicitNulls = true }
    }
}

/** Starts the stand-in on args[0] (default 8080) and keeps running. */
fun main(args: Array<String>) {
    val backend = NovaBackend(args.getOrNull(0)?.toIntOrNull() ?: 8080).start()
    println("Stand-in backend (not the real server) listening on ${backend.url}")
    Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
    Thread.currentThread().join()
}

internal class HttpError(val code: Int, msg: String) : Exception(msg)

internal fun fail(code: Int, msg: String): Nothing = throw HttpError(code, msg)

internal fun iso(t: Instant): String = t.toString()
