// Part of the stand-in for the app's backend (see NovaBackend.kt), not the real server: its in-memory state and rules.
package com.talvivia.backend

import com.talvivia.app.data.*
import com.talvivia.app.relay.RelayReport
import com.talvivia.app.relay.RelayReportResponse
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.*

// Rule numbers (tests may rely on them). Every node starts with START_STACK.
internal const val START_STACK = 50_000
internal const val REFERRAL_BONUS = 5_000 // to the new node and to the referrer
internal const val REFERRAL_UNLOCK_COST = 10_000
internal const val CHECKIN_REWARD = 2_500
internal const val SOCIAL_REWARD = 10_000
internal val SOCIAL_TASKS = listOf("twitter_connect", "channel_subscribe", "social_share", "discord_connect", "telegram_connect")
internal const val ONLINE_SECONDS = 300L // "online" = heartbeat within the last 5 minutes
internal const val RELAY_REWARD = 50
internal const val RELAY_BLOB_BYTES = 1024
internal const val PROBE_REWARD = 500
internal const val PROBE_DAILY_CAP = 3
internal const val PROBE_COOLDOWN_SECONDS = 300L
internal const val BATTLE_STAKE = 1_000 // 3 participants, 10% rake, nearby = within 50 km
internal const val FUSE_COOLDOWN_SECONDS = 600L // fuse costs 1000 x level
internal const val SPAWN_RANGE_KM = 0.3
internal val OPEN_COST = mapOf("common" to 1_000, "rare" to 2_500, "epic" to 5_000, "legendary" to 10_000)
/** Spawn slots: distance (km) from the node's location when placed, and rarity. Slots 0-2 are in range. */
internal val SPAWN_SLOTS = listOf(0.05 to "common", 0.15 to "common", 0.25 to "rare", 0.6 to "epic", 1.5 to "legendary")
internal val QUEST_TIERS = listOf(Triple("bronze", 1, 1_000), Triple("silver", 5, 2_500), Triple("gold", 20, 5_000))
internal val PROBE_TARGETS = listOf("probe-a" to "Stand-in backend", "probe-b" to "Stand-in backend (2)", "probe-closed" to "Closed port")

internal class Node(val id: String, val seq: Int, val wallet: String, val device: String?, val country: String?, val created: Instant) {
    var stack = START_STACK
    var lat: Double? = null; var lon: Double? = null
    var lastSeen: Instant? = null; var locAt: Instant? = null
    var heartbeats = 0; var probes = 0; var relays = 0; var opened = 0; var fuses = 0
    var hbSinceClaim = 0; var relaysSinceClaim = 0; var fusesSinceClaim = 0
    var claimedTotal = 0; var nextClaimAt: Instant? = null
    var referralCode: String? = null
    var streak = 0; var lastCheckin: Instant? = null
    val social = mutableSetOf<String>()
    val cards = mutableListOf<OwnedCard>()
    val spawns = arrayOfNulls<Spawn>(SPAWN_SLOTS.size)
    val probeAt = HashMap<String, Instant>()
    val rewardedProbes = HashMap<LocalDate, Int>()

    fun online(now: Instant) = lastSeen?.let { now.epochSecond - it.epochSecond < ONLINE_SECONDS } ?: false
    fun pay(cost: Int) {
        if (stack < cost) fail(400, "Not enough STACK")
        stack -= cost
    }
}

internal class Spawn(val id: String, val lat: Double, val lon: Double)
internal class Listing(val id: String, val seller: Node, val card: OwnedCard, val price: Int, val at: Instant)
internal class Battle(val id: String, val creator: Node, val stake: Int, val lat: Double?, val lon: Double?, val created: Instant) {
    val participants = mutableListOf(creator)
    var status = "open"; var winner: String? = null; var rake: Int? = null; var resolvedAt: Instant? = null
    fun view() = MyBattle(id, status, stake, participants.map { it.id }, winner, rake, resolvedAt?.let(::iso), iso(created))
}

/** All state; every method runs under synchronized(this) (the server takes the lock). */
internal class State {
    val rnd = SecureRandom()
    val seqs = HashMap<String, Int>()
    val nodes = LinkedHashMap<String, Node>()
    val tokens = HashMap<String, String>()          // session token -> wallet
    val listings = LinkedHashMap<String, Listing>()
    val battles = LinkedHashMap<String, Battle>()
    val relayJobs = HashMap<String, String>()               // request id -> node id
    val reported = HashSet<String>()
    var relayReports = 0

    fun now() = Instant.now()
    fun day(t: Instant) = LocalDate.ofInstant(t, ZoneOffset.UTC)
    fun seq(kind: String) = seqs.merge(kind, 1, Int::plus)!!
    fun hex(n: Int) = ByteArray(n).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }
    fun node(id: String) = nodes[id] ?: fail(404, "Node not found")
    fun loc(n: Node) = (n.lat ?: fail(400, "Share your location first")) to n.lon!!
    fun tier(n: Node) = if (n.stack >= 200_000) "gold" else if (n.stack >= 100_000) "silver" else "bronze"
    fun ranking() = nodes.values.sortedWith(compareByDescending<Node> { it.stack }.thenBy { it.seq })

    fun newUser() = "user-" + hex(8)

    fun connect(r: WalletConnectRequest): WalletConnectResponse {
        if (!verifyEd25519(r.wallet_address, r.message, r.signature)) fail(401, "Invalid wallet signature")
        if (r.wallet_address !in r.message) fail(401, "Signed message does not name this wallet")
        val token = hex(32)
        tokens[token] = r.wallet_address
        return WalletConnectResponse(r.wallet_address, token)
    }

    fun createNode(r: CreateNodeRequest, token: String?): CreateNodeResponse {
        val wallet = token?.let { tokens[it] } ?: fail(401, "Connect your wallet first")
        if (wallet != r.wallet_address) fail(401, "Session does not belong to this wallet")
        val code = r.referral_code?.trim()?.ifEmpty { null }
        val referrer = code?.let { c ->
            nodes.values.firstOrNull { it.referralCode.equals(c, ignoreCase = true) } ?: fail(400, "Unknown referral code")
        }
        val seq = nodes.size + 1
        val n = Node("node-$seq", seq, wallet, r.device_type, r.country, now())
        nodes[n.id] = n
        if (referrer != null) {
            n.stack += REFERRAL_BONUS
            referrer.stack += REFERRAL_BONUS
        }
        return CreateNodeResponse(n.id, "active", true, referrer != null)
    }

    fun heartbeat(r: HeartbeatRequest): HeartbeatResponse {
        val n = node(r.node_id)
        val t = now()
        val la = r.latitude
        val lo = r.longitude
        if (la != null && lo != null) {
            if (la !in -90.0..90.0 || lo !in -180.0..180.0) fail(400, "Location out of range")
            n.lat = la; n.lon = lo; n.locAt = t
        }
        n.lastSeen = t; n.heartbeats++; n.hbSinceClaim++
        return HeartbeatResponse(ok = true, online = true)
    }

    fun dashboard(id: String, base: String): DashboardResponse {
        val n = node(id)
        val t = now()
        val last = n.lastCheckin?.let(::day)
        val streak = if (last != null && !last.isBefore(day(t).minusDays(1))) n.streak else 0
        val done = SOCIAL_TASKS.map { it in n.social }
        val links = SOCIAL_TASKS.map { "$base/social/$it" }
        return DashboardResponse(
            status = if (n.online(t)) "online" else "offline", node_id = id, reputation = n.heartbeats, stack = n.stack,
            tasks = n.heartbeats + n.probes + n.relays, rank = ranking().indexOf(n) + 1, mint_boosts = n.fuses,
            claimed_total = n.claimedTotal, referral_code = n.referralCode, referral_code_unlock_cost = REFERRAL_UNLOCK_COST,
            daily_checkin = DailyCheckinInfo(streak, last != day(t), CHECKIN_REWARD, n.lastCheckin?.let(::iso)),
            social_tasks = SocialTasksInfo(done[0], done[1], done[2], done[3], done[4]), social_task_reward = SOCIAL_REWARD,
            social_links = SocialLinksInfo(links[0], links[1], links[2], links[3], links[4]),
        )
    }

    fun leaderboard(limit: Int) =
        ranking().take(limit).mapIndexed { i, n -> LeaderboardEntry(i + 1, n.id, n.country, n.stack) }

    // Claim: (heartbeats x 100 + relays x 50) since the last claim, times the boost (1.0 + 0.1 per fuse since then).
    fun claimable(n: Node) = (n.hbSinceClaim * 100 + n.relaysSinceClaim * 50) * (10 + n.fusesSinceClaim) / 10
    fun boost(n: Node) = (10 + n.fusesSinceClaim) / 10.0

    fun claimPreview(id: String): ClaimPreviewResponse {
        val n = node(id)
        val c = claimable(n)
        val fee = c / 10
        val next = if (c > 0) null else iso(maxOf(n.nextClaimAt ?: now(), now()))
        return ClaimPreviewResponse(id, c, fee, c - fee, boost(n), c > 0, next, n.claimedTotal)
    }

    fun claim(id: String): ClaimResponse {
        val n = node(id)
        val c = claimable(n)
        if (c <= 0) fail(409, "Nothing to claim yet")
        val fee = c / 10
        n.stack += c - fee; n.claimedTotal += c - fee
        n.hbSinceClaim = 0; n.relaysSinceClaim = 0; n.fusesSinceClaim = 0
        n.nextClaimAt = now().plusSeconds(3600)
        return ClaimResponse(id, c - fee, fee, n.claimedTotal, 1.0, iso(n.nextClaimAt!!))
    }

    fun checkin(id: String): CheckinResponse {
        val n = node(id)
        val t = now()
        val last = n.lastCheckin?.let(::day)
        if (last == day(t)) return CheckinResponse(0, n.streak, true, n.stack)
        n.streak = if (last == day(t).minusDays(1)) n.streak + 1 else 1
        n.lastCheckin = t; n.stack += CHECKIN_REWARD
        return CheckinResponse(CHECKIN_REWARD, n.streak, false, n.stack)
    }

    fun socialClaim(id: String, task: String): SocialClaimResponse {
        val n = node(id)
        if (task !in SOCIAL_TASKS) fail(400, "Unknown social task: $task")
        if (!n.social.add(task)) return SocialClaimResponse(task, 0, true, n.stack)
        n.stack += SOCIAL_REWARD
        return SocialClaimResponse(task, SOCIAL_REWARD, false, n.stack)
    }

    fun unlockReferral(id: String): UnlockReferralResponse {
        val n = node(id)
        n.referralCode?.let { return UnlockReferralResponse(it, true, n.stack) }
        n.pay(REFERRAL_UNLOCK_COST)
        n.referralCode = "REF-" + n.id.uppercase()
        return UnlockReferralResponse(n.referralCode!!, false, n.stack)
    }

    fun quests(id: String): QuestsResponse {
        val n = node(id)
        fun q(key: String, name: String, desc: String, cur: Int) = Quest(key, name, desc, key, cur.toDouble(),
            QUEST_TIERS.map { (tier, target, reward) -> QuestTier(tier, target.toDouble(), reward, cur >= target) })
        val list = listOf(
            q("heartbeats", "Keep alive", "Send heartbeats", n.heartbeats),
            q("probes", "Prober", "Submit plausible probes", n.probes),
            q("cards", "Collector", "Open cards", n.opened),
        )
        return QuestsResponse(id, list.sumOf { qu -> qu.tiers.count { it.completed } }, list)
    }

    fun nearby(id: String, radius: Double): NearbyResponse {
        val n = node(id)
        val (la, lo) = loc(n)
        val t = now()
        val list = nodes.values.filter { it !== n && it.lat != null }
            .map { it to km(la, lo, it.lat!!, it.lon!!) }.filter { it.second <= radius }.sortedBy { it.second }
            .map { (o, d) -> NearbyNode(o.id, r3(d), o.lat!!, o.lon!!, tier(o), o.online(t)) }
        return NearbyResponse(id, SelfLocation(la, lo), radius, list.size, list)
    }

    /** Each located node owns the 0.1-degree cell it last reported from; the latest reporter wins a shared cell. */
    fun territories(id: String, radius: Double): TerritoriesResponse {
        val n = node(id)
        val (la, lo) = loc(n)
        val cells = nodes.values.filter { it.lat != null }
            .groupBy { floor(it.lat!! * 10).toInt() to floor(it.lon!! * 10).toInt() }
            .map { (cell, owners) ->
                val o = owners.maxByOrNull { it.locAt!! }!!
                val (cy, cx) = (cell.first + 0.5) / 10 to (cell.second + 0.5) / 10
                TerritoryCell("${cell.first}_${cell.second}", cy, cx, o.id, iso(o.locAt!!), r3(km(la, lo, cy, cx)))
            }.filter { it.distance_km <= radius }.sortedBy { it.distance_km }
        return TerritoriesResponse(id, cells.size, cells)
    }

    fun newSpawn(slot: Int, la: Double, lo: Double): Spawn {
        val d = SPAWN_SLOTS[slot].first / KM_PER_DEG
        val b = Math.toRadians(slot * 72.0)
        return Spawn("spawn-${seq("spawn")}", la + d * cos(b), lo + d * sin(b) / max(cos(Math.toRadians(la)), 0.01))
    }

    fun spawns(id: String): CardSpawnsResponse {
        val n = node(id)
        val (la, lo) = loc(n)
        val list = SPAWN_SLOTS.indices.map { i ->
            val s = n.spawns[i]?.takeIf { km(la, lo, it.lat, it.lon) <= 10 } ?: newSpawn(i, la, lo).also { n.spawns[i] = it }
            val d = km(la, lo, s.lat, s.lon)
            val rarity = SPAWN_SLOTS[i].second
            CardSpawnPoint(s.id, rarity, s.lat, s.lon, r3(d), OPEN_COST.getValue(rarity), d <= SPAWN_RANGE_KM)
        }
        return CardSpawnsResponse(id, list.size, list)
    }

    fun openCard(id: String, spawnId: String): OpenCardResponse {
        val n = node(id)
        val i = n.spawns.indexOfFirst { it?.id == spawnId }
        if (i < 0) fail(404, "Spawn not found")
        val (la, lo) = loc(n)
        val s = n.spawns[i]!!
        if (km(la, lo, s.lat, s.lon) > SPAWN_RANGE_KM) fail(400, "Spawn out of range")
        val rarity = SPAWN_SLOTS[i].second
        val cost = OPEN_COST.getValue(rarity)
        n.pay(cost)
        n.spawns[i] = newSpawn(i, la, lo)
        val k = seq("card")
        val r = OPEN_COST.keys.indexOf(rarity) + 1
        val c = OwnedCard("card-$k", rarity, "spawn", false, null, iso(now()), rarity.replaceFirstChar { it.uppercase() } + " Unit #$k",
            "A stand-in card.", 10 * r, 8 * r, 20 * r)
        n.cards += c; n.opened++
        return OpenCardResponse(c.id, c.rarity, c.source, c.minted, c.mint_address, c.created_at, c.name, c.flavor_text,
            c.stat_compute, c.stat_bandwidth, c.stat_max, cost, n.stack)
    }

    fun owned(n: Node, cardId: String) = n.cards.find { it.id == cardId }
        ?: if (listings.values.any { it.seller === n && it.card.id == cardId }) fail(400, "Card is listed on the market")
        else fail(404, "Card not found: $cardId")

    fun fuse(r: FuseCardsRequest): FuseCardResponse {
        val n = node(r.node_id)
        if (r.card_id_a == r.card_id_b) fail(400, "Pick two different cards")
        val a = owned(n, r.card_id_a)
        val b = owned(n, r.card_id_b)
        if (a.rarity != b.rarity || a.level != b.level) fail(400, "Cards must have the same rarity and level to fuse")
        if (a.level >= a.max_level) fail(400, "Card is at max level")
        val t = now()
        if (listOf(a, b).any { c -> c.mint_cooldown_until?.let { Instant.parse(it).isAfter(t) } == true }) fail(400, "Card is cooling down")
        val cost = 1_000 * a.level
        n.pay(cost)
        val u = a.copy(level = a.level + 1, stat_compute = a.stat_compute + 5, stat_bandwidth = a.stat_bandwidth + 4,
            stat_max = a.stat_max + 10, mint_cooldown_until = iso(t.plusSeconds(FUSE_COOLDOWN_SECONDS)))
        n.cards[n.cards.indexOf(a)] = u
        n.cards.remove(b)
        n.fuses++; n.fusesSinceClaim++
        return FuseCardResponse(u.id, u.rarity, u.source, u.minted, u.mint_address, u.created_at, u.name, u.flavor_text,
            u.stat_compute, u.stat_bandwidth, u.stat_max, u.level, u.max_level, u.mint_cooldown_until, cost, n.stack)
    }

    fun row(l: Listing) = MarketListingRow(l.id, l.price, iso(l.at), l.card, l.seller.id)

    fun list(r: ListCardRequest): ListCardResponse {
        val n = node(r.node_id)
        if (r.price <= 0) fail(400, "Price must be positive")
        val c = owned(n, r.card_id)
        n.cards.remove(c)
        val l = Listing("listing-${seq("listing")}", n, c.copy(listed_price = r.price), r.price, now())
        listings[l.id] = l
        return ListCardResponse(l.id, c.id, l.price, l.card)
    }

    fun browse(token: String?): MarketBrowseResponse {
        val wallet = token?.let { tokens[it] }
        val rows = listings.values.filter { wallet == null || it.seller.wallet != wallet }.map(::row)
        return MarketBrowseResponse(rows.size, rows)
    }

    fun myListings(id: String): MarketMineResponse {
        val n = node(id)
        val rows = listings.values.filter { it.seller === n }.map(::row)
        return MarketMineResponse(id, rows.size, rows)
    }

    fun listing(id: String) = listings[id] ?: fail(404, "Listing not found")

    fun cancelListing(id: String, listingId: String): CancelListingResponse {
        val n = node(id)
        val l = listing(listingId)
        if (l.seller !== n) fail(403, "Only the seller can cancel this listing")
        listings.remove(l.id)
        n.cards += l.card.copy(listed_price = null)
        return CancelListingResponse(true, l.id)
    }

    fun buy(id: String, listingId: String): BuyListingResponse {
        val n = node(id)
        val l = listing(listingId)
        if (l.seller === n) fail(400, "You cannot buy your own listing")
        n.pay(l.price)
        l.seller.stack += l.price
        listings.remove(l.id)
        val c = l.card.copy(listed_price = null)
        n.cards += c
        return BuyListingResponse(true, c, l.price)
    }

    fun battle(id: String) = battles[id] ?: fail(404, "Battle not found")

    fun createBattle(id: String): MyBattle {
        val n = node(id)
        n.pay(BATTLE_STAKE)
        val b = Battle("battle-${seq("battle")}", n, BATTLE_STAKE, n.lat, n.lon, now())
        battles[b.id] = b
        return b.view()
    }

    fun battles(id: String): BattlesResponse {
        val n = node(id)
        val nearby = battles.values.filter { it.status == "open" && n !in it.participants }.mapNotNull { b ->
            val d = if (n.lat != null && b.lat != null) km(n.lat!!, n.lon!!, b.lat, b.lon!!) else 0.0
            if (d <= 50) NearbyBattle(b.id, b.stake, b.participants.size, r3(d), iso(b.created)) else null
        }
        return BattlesResponse(nearby, battles.values.filter { n in it.participants }.map { it.view() }.reversed())
    }

    /** The third participant resolves the battle: a uniformly random participant wins the pot less the rake. */
    fun joinBattle(id: String, battleId: String): MyBattle {
        val n = node(id)
        val b = battle(battleId)
        if (b.status != "open") fail(409, "Battle is not open")
        if (n in b.participants) fail(400, "Already in this battle")
        n.pay(b.stake)
        b.participants += n
        if (b.participants.size >= 3) {
            val w = b.participants[rnd.nextInt(b.participants.size)]
            val pot = b.stake * b.participants.size
            val rake = pot / 10
            w.stack += pot - rake
            b.status = "resolved"; b.winner = w.id; b.rake = rake; b.resolvedAt = now()
        }
        return b.view()
    }

    fun cancelBattle(id: String, battleId: String): MyBattle {
        val n = node(id)
        val b = battle(battleId)
        if (b.creator !== n) fail(403, "Only the creator can cancel this battle")
        if (b.status != "open") fail(409, "Battle is not open")
        b.participants.forEach { it.stack += b.stake }
        b.status = "cancelled"
        return b.view()
    }

    fun probeReadyAt(n: Node, target: String) = n.probeAt[target]?.plusSeconds(PROBE_COOLDOWN_SECONDS)

    fun probes(id: String, selfHost: String): ProbesResponse {
        val n = node(id)
        val t = now()
        val targets = PROBE_TARGETS.map { (tid, label) ->
            val at = probeReadyAt(n, tid)?.takeIf { it.isAfter(t) }
            ProbeTarget(tid, if (tid == "probe-closed") "localhost:1" else selfHost, label, at == null, at?.let(::iso))
        }
        return ProbesResponse(id, PROBE_REWARD, PROBE_DAILY_CAP, PROBE_COOLDOWN_SECONDS.toInt(), targets)
    }

    fun submitProbe(r: ProbeSubmitRequest): ProbeSubmitResponse {
        val n = node(r.node_id)
        if (PROBE_TARGETS.none { it.first == r.target_id }) fail(404, "Unknown probe target")
        val t = now()
        probeReadyAt(n, r.target_id)?.takeIf { it.isAfter(t) }?.let { fail(429, "Probe target is cooling down until ${iso(it)}") }
        n.probeAt[r.target_id] = t
        val ms = r.latency_ms
        val plausible = r.success == true && ms != null && ms >= 0 && ms < 2000
        val today = n.rewardedProbes[day(t)] ?: 0
        val rewarded = plausible && today < PROBE_DAILY_CAP
        if (plausible) n.probes++
        if (rewarded) {
            n.rewardedProbes[day(t)] = today + 1
            n.stack += PROBE_REWARD
        }
        return ProbeSubmitResponse(true, r.target_id, plausible, rewarded, if (rewarded) PROBE_REWARD else 0)
    }

    fun relayNext(id: String): String {
        node(id)
        return hex(8).also { relayJobs[it] = id }
    }

    fun relayReport(r: RelayReport): RelayReportResponse {
        relayReports++
        val owner = relayJobs[r.request_id] ?: fail(404, "Relay request not found")
        if (owner != r.node_id) fail(403, "Relay request belongs to another node")
        if (!reported.add(r.request_id)) fail(409, "Relay request already reported")
        val n = node(owner)
        val credited = if (r.ok) RELAY_REWARD else 0
        if (r.ok) {
            n.relays++; n.relaysSinceClaim++; n.stack += credited
        }
        return RelayReportResponse(credited, n.stack)
    }

    fun nft(id: String, base: String): NftResponse {
        val n = node(id)
        val mint = "StandInMint" + n.id.filter { it.isDigit() }.padStart(8, '1')
        return NftResponse("Genesis Node #${n.seq}", n.device ?: "unknown", n.created.epochSecond.toInt(), tier(n), n.id,
            true, "minted", mint, "$base/explorer/$mint", "$base/nft/${n.id}/metadata.json")
    }
}

private val KM_PER_DEG = 6371.0 * PI / 180

internal fun km(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
    val dLa = Math.toRadians(la2 - la1)
    val dLo = Math.toRadians(lo2 - lo1)
    val a = sin(dLa / 2).pow(2) + cos(Math.toRadians(la1)) * cos(Math.toRadians(la2)) * sin(dLo / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(min(1.0, a)))
}

internal fun r3(d: Double) = Math.round(d * 1000) / 1000.0
