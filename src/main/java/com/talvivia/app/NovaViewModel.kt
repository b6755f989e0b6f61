/*
 * Holds the app's screen state as one immutable UiState, published through a StateFlow and first
 * filled from SharedPreferences; each setting change writes the same preference keys back. Most
 * user actions go through launchSafe, which clears message and error, raises the loading flag,
 * runs the server calls on viewModelScope and turns any exception into an error string. Follow-up
 * loads are started from inside those blocks. A node id is required by almost every call. Once a
 * node exists, a 60-second heartbeat and dashboard loop runs, and a 2-second location loop runs
 * while location sharing is on. Changing the server URL clears the stored and in-memory account,
 * wallet, node and session data.
 */
package com.talvivia.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.talvivia.app.data.FuseCardResponse
import com.talvivia.app.data.NovaApi
import com.talvivia.app.relay.RelayService
import com.talvivia.app.wallet.WalletManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.isActive

class NovaViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Single private preference file holding server_url, wallet_address, node_id, session_token,
     * referral_code and the three sharing and view toggles; every setter writes here with apply(),
     * so writes are asynchronous.
     */
    private val prefs = app.getSharedPreferences("nova", Context.MODE_PRIVATE)

    private val wallet = WalletManager()

    /**
     * The API client reads the stored URL on its own, separately from the UiState below, with the
     * same fallback; setServerUrl keeps the two in step by updating both.
     */
    val api = NovaApi(prefs.getString("server_url", "https://api.server.example") ?: "https://api.server.example")

    /**
     * Only the persisted fields are seeded; every other UiState field starts at its default until
     * a load fills it.
     */
    private val _state = MutableStateFlow(
        UiState(
            serverUrl = prefs.getString("server_url", "https://api.server.example") ?: "https://api.server.example",
            walletAddress = prefs.getString("wallet_address", null),
            nodeId = prefs.getString("node_id", null),
            relaySharing = prefs.getBoolean("relay_sharing", false),
            locationSharing = prefs.getBoolean("location_sharing", false),
            globalView = prefs.getBoolean("global_view", false),
        )
    )
    /**
     * Read-only view of the state; all writes go through _state.update, which retries the lambda
     * when updates race, so each lambda only copies the current value.
     */
    val state: StateFlow<UiState> = _state

    init {
        // The session token is restored before any request below is started, so the first
        // dashboard and quest calls already carry it.
        api.setSessionToken(prefs.getString("session_token", null))
        // Without a stored node id nothing is loaded and no polling starts; createNode starts them
        // later.
        if (_state.value.nodeId != null) {
            refreshDashboard()
            loadQuests()
            loadCards()
            loadProbes()
            startPresencePolling()
        }
        if (_state.value.relaySharing && _state.value.nodeId != null) {
            // The non-null assertion holds because the same condition checked nodeId just before.
            RelayService.start(getApplication(), _state.value.nodeId!!, _state.value.serverUrl)
        }
        if (_state.value.locationSharing && _state.value.nodeId != null) {
            // Needed because startLocationPolling waits 2 seconds before its first tick; if
            // permission is missing, this only sets an error and the loop still starts.
            shareLocationNow()    // one immediate tick (permission may already be granted)
            startLocationPolling()
        }
    }

    // Reports the phone's location every 2s while location sharing is on.
    private var locationPollJob: Job? = null

    /**
     * Only one loop runs at a time: a second call while the job is active returns at once. Each
     * pass sleeps first and then checks the flags, so switching sharing off or losing the node
     * skips ticks without ending the loop.
     */
    private fun startLocationPolling() {
        if (locationPollJob?.isActive == true) return
        locationPollJob = viewModelScope.launch {
            while (isActive) {
                delay(2_000)
                if (!_state.value.locationSharing || _state.value.nodeId == null) continue
                silentLocationTick()
            }
        }
    }

    /**
     * Cancelling stops the loop at its next suspension point, such as the delay or an await inside
     * a tick.
     */
    private fun stopLocationPolling() {
        locationPollJob?.cancel()
        locationPollJob = null
    }

    // Heartbeat and dashboard refresh every 60s while a node exists.
    private var presencePollJob: Job? = null

    /**
     * Unlike the location loop, this one pings first and waits afterwards, so a new node gets a
     * heartbeat at once. The node id is read again on each pass, so after a server reset clears
     * it, the loop keeps running but sends nothing.
     */
    private fun startPresencePolling() {
        if (presencePollJob?.isActive == true) return
        presencePollJob = viewModelScope.launch {
            while (isActive) {
                val nodeId = _state.value.nodeId
                if (nodeId != null) {
                    try {
                        // The dashboard is only fetched after a heartbeat succeeds; if the
                        // heartbeat throws, both are skipped until the next pass 60 seconds later.
                        api.heartbeat(nodeId)
                        val dash = api.dashboard(nodeId)
                        _state.update { it.copy(dashboard = dash) }
                    } catch (e: Exception) {
                        // silent fail on presence ping
                    }
                }
                // The wait happens after a failure as well, so errors never make the loop retry
                // faster.
                delay(60_000)
            }
        }
    }

    private fun stopPresencePolling() {
        presencePollJob?.cancel()
        presencePollJob = null
    }

    /**
     * The relay service is not stopped here, so it keeps running after the view model is gone.
     */
    override fun onCleared() {
        super.onCleared()
        stopLocationPolling()
        stopPresencePolling()
    }

    fun setServerUrl(url: String) {
        val clean = url.trim().trimEnd('/')
        // This comparison runs before the state is updated, because the update further down
        // overwrites serverUrl.
        val changed = clean != _state.value.serverUrl
        prefs.edit().putString("server_url", clean).apply()
        api.setBaseUrl(clean)
        // Account, wallet, node and session belong to the previous server, so they are cleared
        // from prefs, the API client and the UI state, and relay sharing is turned off. Only a
        // real change does this.
        if (changed) {
            prefs.edit()
                .remove("wallet_address")
                .remove("node_id")
                .remove("referral_code")
                .remove("session_token")
                .apply()
            api.setSessionToken(null)
            // Passing false always stops the relay service and saves the toggle as off, even when
            // no node exists.
            setRelaySharing(false)
            _state.update {
                it.copy(
                    serverUrl = clean,
                    walletAddress = null,
                    nodeId = null,
                    dashboard = null,
                    nft = null,
                    nftImageUrl = null,
                    claimPreview = null,
                    leaderboard = emptyList(),
                    error = null,
                    message = "Server URL saved — account/node reset for new server"
                )
            }
        } else {
            _state.update { it.copy(serverUrl = clean, error = null, message = "Server URL saved") }
        }
    }

    /**
     * The returned user id is only shown in the message; nothing is stored.
     */
    fun createAccount() {
        if (_state.value.serverUrl.isBlank()) return fail("Set Server URL first")
        launchSafe {
            val res = api.createUser()
            _state.update { it.copy(message = "Account created: ${res.user_id}") }
        }
    }

    fun connectWallet(sender: ActivityResultSender) {
        if (_state.value.serverUrl.isBlank()) return fail("Set Server URL first")
        launchSafe {
            // If wallet sign-in fails, the block stops before any server call, and fail shows the
            // exception message, which may be null.
            val auth = wallet.signIn(sender).getOrElse { e -> return@launchSafe fail(e.message) }
            val res = api.connectWallet(auth.address, auth.message, auth.signature)
            prefs.edit().putString("wallet_address", res.address).apply()
            // Persist the session token returned by the server and use it for later requests.
            res.session_token?.let {
                prefs.edit().putString("session_token", it).apply()
                api.setSessionToken(it)
            }
            _state.update { it.copy(walletAddress = res.address, message = "Wallet connected") }
        }
    }

    /**
     * The device label sent with the request is a fixed string; only the country and the referral
     * come from the user.
     */
    fun createNode(country: String, referral: String) {
        val address = _state.value.walletAddress ?: return fail("Connect wallet first")
        launchSafe {
            // Blank input becomes "Unknown" for the country and null for the referral, so an empty
            // referral field sends no code at all.
            val cleanCountry = country.ifBlank { "Unknown" }
            val cleanReferral = referral.ifBlank { null }
            val res = api.createNode(address, "Solana Seeker", cleanCountry, cleanReferral)
            prefs.edit().putString("node_id", res.node_id).apply()
            val msg = if (res.referred) "Node created: ${res.node_id} (referral bonus applied)" else "Node created: ${res.node_id}"
            // The node id has to be in the state before refreshDashboard runs, because that call
            // returns early when nodeId is null.
            _state.update { it.copy(nodeId = res.node_id) }
            refreshDashboard()
            startPresencePolling()
            // The message is set last because refreshDashboard goes through launchSafe, which
            // clears message at once; set earlier, it would be erased.
            _state.update { it.copy(message = msg) }
        }
    }

    /**
     * A manual heartbeat carries no coordinates; afterwards the dashboard and quests are reloaded
     * as separate launches.
     */
    fun heartbeat() {
        val nodeId = _state.value.nodeId ?: return fail("No node yet")
        launchSafe {
            api.heartbeat(nodeId)
            refreshDashboard()
            loadQuests()
        }
    }

    // Takes a location fix, reports it with a heartbeat and refreshes the
    // location-based data.
    fun shareLocationNow() {
        val nodeId = _state.value.nodeId ?: return fail("Create a node first")
        // Either fine or coarse permission is enough, as hasLocationPermission below checks.
        if (!hasLocationPermission()) return fail("Location permission not granted")
        launchSafe {
            // Waits up to 15 seconds; if no fix is found at all, the thrown message reaches the
            // user through friendlyError.
            val loc = fetchFreshLocation()
            api.heartbeat(nodeId, loc.latitude, loc.longitude)
            _state.update { it.copy(myLocation = loc.latitude to loc.longitude) }
            // All four reloads run as separate concurrent launches, and their order of completion
            // is not fixed.
            refreshNearby()
            refreshTerritories()
            loadCardSpawns()
            loadQuests()
        }
    }

    internal fun hasLocationPermission(): Boolean {
        val ctx = getApplication<Application>()
        return ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The 15-second timeout applies only to the fresh request. The fallback to lastLocation has no
     * limit, and an exception is thrown only when both return null.
     */
    private suspend fun fetchFreshLocation(): Location {
        val client = LocationServices.getFusedLocationProviderClient(getApplication<Application>())
        // A fresh fix within 15s, otherwise the last known location.
        val fresh = withTimeoutOrNull(15_000) {
            client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token).await()
        }
        return fresh
            ?: client.lastLocation.await()
            ?: throw Exception(
                "Couldn't get a location fix — make sure Location is turned on " +
                    "in phone Settings, then try again outdoors or near a window"
            )
    }

    // Silent periodic tick: reports the location and reloads nearby card spawns.
    private suspend fun silentLocationTick() {
        // Runs inside the polling coroutine, so any exception is caught here; one failed tick
        // never ends the loop.
        try {
            val nodeId = _state.value.nodeId ?: return
            if (!hasLocationPermission()) return
            val loc = fetchFreshLocation()
            api.heartbeat(nodeId, loc.latitude, loc.longitude)
            _state.update { it.copy(myLocation = loc.latitude to loc.longitude) }
            val spawns = api.cardsNearby(nodeId)
            _state.update { it.copy(spawns = spawns.spawns) }
        } catch (_: Exception) {
            // silent: the next tick retries
        }
    }

    /**
     * Turning sharing on does not check permission; each tick does. Turning it off also clears the
     * map data from the state, so no stale position is shown.
     */
    fun setLocationSharing(enabled: Boolean) {
        prefs.edit().putBoolean("location_sharing", enabled).apply()
        _state.update { it.copy(locationSharing = enabled) }
        if (enabled) {
            startLocationPolling()
        } else {
            stopLocationPolling()
            _state.update {
                it.copy(
                    myLocation = null,
                    nearbyNodes = emptyList(),
                    territories = emptyList(),
                )
            }
        }
    }

    fun refreshNearby() {
        val nodeId = _state.value.nodeId ?: return
        launchSafe {
            // With globalView on, 20000.0 is passed as the second argument; otherwise the API's
            // default applies. The server's self position replaces myLocation.
            val nearby = if (_state.value.globalView) api.nearby(nodeId, 20000.0) else api.nearby(nodeId)
            _state.update {
                it.copy(
                    nearbyNodes = nearby.nodes,
                    myLocation = nearby.self.latitude to nearby.self.longitude
                )
            }
        }
    }

    fun refreshTerritories() {
        val nodeId = _state.value.nodeId ?: return
        launchSafe {
            val terr = if (_state.value.globalView) api.territories(nodeId, 20000.0) else api.territories(nodeId)
            _state.update { it.copy(territories = terr.cells) }
        }
    }

    /**
     * Only saves the flag; nearby nodes and territories already shown stay as they are until the
     * next refresh.
     */
    fun setGlobalView(enabled: Boolean) {
        prefs.edit().putBoolean("global_view", enabled).apply()
        _state.update { it.copy(globalView = enabled) }
    }

    /**
     * Like the other load methods, this returns quietly when no node exists instead of setting an
     * error.
     */
    fun loadQuests() {
        val nodeId = _state.value.nodeId ?: return
        launchSafe {
            val quests = api.quests(nodeId)
            _state.update { it.copy(quests = quests) }
        }
    }

    fun refreshDashboard() {
        val nodeId = _state.value.nodeId ?: return
        launchSafe {
            val dash = api.dashboard(nodeId)
            _state.update { it.copy(dashboard = dash) }
        }
    }

    fun loadClaim() {
        val nodeId = _state.value.nodeId ?: return fail("No node yet")
        launchSafe {
            val preview = api.claimPreview(nodeId)
            _state.update { it.copy(claimPreview = preview) }
        }
    }

    /**
     * The preview and dashboard are fetched straight after the claim, inside one block, so the
     * message cannot be cleared by a nested launchSafe.
     */
    fun doClaim() {
        val nodeId = _state.value.nodeId ?: return fail("No node yet")
        launchSafe {
            val res = api.claim(nodeId)
            val preview = api.claimPreview(nodeId)
            val dash = api.dashboard(nodeId)
            _state.update {
                it.copy(
                    claimPreview = preview,
                    dashboard = dash,
                    message = "Claimed ${res.claimed} STACK (fee ${res.fee}) — Boost reset to x1.0"
                )
            }
        }
    }

    fun loadNft() {
        val nodeId = _state.value.nodeId ?: return fail("No node yet")
        launchSafe {
            val nft = api.nft(nodeId)
            // nftImageUrl is cleared first, so an image from an earlier load is not shown with the
            // new NFT data.
            _state.update { it.copy(nft = nft, nftImageUrl = null) }
            val uri = nft.metadata_url
            // Metadata is fetched only for a minted NFT that has a metadata URL; otherwise the
            // image stays null.
            if (nft.minted && uri != null) {
                val md = api.nftMetadata(uri)
                _state.update { it.copy(nftImageUrl = md.image) }
            }
        }
    }

    fun loadCards() {
        val nodeId = _state.value.nodeId ?: return
        launchSafe {
            val res = api.cards(nodeId)
            _state.update { it.copy(cards = res.cards) }
        }
    }

    // Card spawns around the node.
    fun loadCardSpawns() {
        val nodeId = _state.value.nodeId ?: return
        launchSafe {
            val res = api.cardsNearby(nodeId)
            _state.update { it.copy(spawns = res.spawns) }
        }
    }

    /**
     * Does not use launchSafe, so the shared loading flag stays untouched while one card is being
     * opened.
     */
    fun openCard(spawnId: String) {
        val nodeId = _state.value.nodeId ?: return fail("No node yet")
        // spawnOpening marks the spawn whose opening is in flight.
        _state.update { it.copy(spawnOpening = spawnId, message = null, error = null) }
        viewModelScope.launch {
            try {
                val res = api.openCard(nodeId, spawnId)
                // These three reloads go through launchSafe, which clears message and error, so
                // the success message is written after them.
                loadCardSpawns()
                loadCards()
                refreshDashboard()
                _state.update {
                    it.copy(
                        message = "Opened ${res.name} (${res.rarity}) — -${res.cost} STACK, ${res.stack_remaining} left",
                    )
                }
            } catch (e: Exception) {
                // Shows the raw error message rather than friendlyError.
                val msg = e.message ?: "Open failed"
                // Unlike launchSafe, exceptions here do not pass through friendlyError.
                _state.update { it.copy(error = msg) }
            } finally {
                // Runs on success and on failure, so the spawn marker is always cleared.
                _state.update { it.copy(spawnOpening = null) }
            }
        }
    }

    fun unlockReferralCode() {
        val nodeId = _state.value.nodeId ?: return fail("No node yet")
        launchSafe {
            val res = api.unlockReferralCode(nodeId)
            refreshDashboard()
            _state.update {
                it.copy(
                    message = if (res.already_unlocked) "Your referral code: ${res.referral_code}"
                              else "Unlocked! Your referral code: ${res.referral_code}"
                )
            }
        }
    }

    fun checkin() {
        val nodeId = _state.value.nodeId ?: return fail("No node yet")
        launchSafe {
            val res = api.checkin(nodeId)
            refreshDashboard()
            // Whether already_checked_in is set decides the text: a streak-only note, or the
            // awarded amount plus the streak.
            val msg = if (res.already_checked_in) "Already checked in today — streak ${res.streak}"
                      else "+${res.stack_awarded} STACK — streak ${res.streak}"
            _state.update { it.copy(message = msg) }
        }
    }

    fun claimSocialTask(task: String) {
        val nodeId = _state.value.nodeId ?: return fail("No node yet")
        launchSafe {
            val res = api.claimSocialTask(nodeId, task)
            refreshDashboard()
            val msg = if (res.already_claimed) "Already claimed" else "+${res.stack_awarded} STACK"
            _state.update { it.copy(message = msg) }
        }
    }

    /**
     * Keeps at most two ids, in the order they were picked. Picking an id already in the list
     * removes it. Picking a third drops the oldest: with [a, b], picking c gives [b, c], and
     * picking a gives [b].
     */
    fun toggleFuseSelection(cardId: String) {
        _state.update {
            val current = it.fuseSelection
            val next = if (cardId in current) current - cardId
                       else if (current.size >= 2) current.drop(1) + cardId
                       else current + cardId
            it.copy(fuseSelection = next)
        }
    }

    fun clearFuseSelection() {
        _state.update { it.copy(fuseSelection = emptyList()) }
    }

    fun fuseSelected() {
        val nodeId = _state.value.nodeId ?: return fail("No node yet")
        val sel = _state.value.fuseSelection
        // The two-card check runs before launchSafe, so a wrong selection only sets an error and
        // starts no request.
        if (sel.size != 2) return fail("Select exactly 2 cards to mint")
        launchSafe {
            val res = api.fuseCards(nodeId, sel[0], sel[1])
            loadCards()
            refreshDashboard()
            _state.update {
                it.copy(
                    fuseSelection = emptyList(),
                    message = "${res.name} is now ${res.rarity} Lvl ${res.level}/${res.max_level} — -${res.cost} STACK (${res.stack_remaining} left)"
                )
            }
        }
    }

    /**
     * Suspending version of fuseSelected for callers that need the result. It returns null quietly
     * when no node exists or the selection is not two cards. It never touches the loading flag,
     * and it reports failures through friendlyError.
     */
    suspend fun mintAwait(): FuseCardResponse? {
        val nodeId = _state.value.nodeId ?: return null
        val sel = _state.value.fuseSelection
        if (sel.size != 2) return null
        // The selection was read before the request, so changes made while it is running do not
        // affect which two cards are fused.
        return try {
            val res = api.fuseCards(nodeId, sel[0], sel[1])
            loadCards()
            refreshDashboard()
            _state.update {
                it.copy(
                    fuseSelection = emptyList(),
                    message = "${res.name} is now ${res.rarity} Lvl ${res.level}/${res.max_level} — -${res.cost} STACK (${res.stack_remaining} left)"
                )
            }
            res
        } catch (e: Exception) {
            _state.update { it.copy(error = friendlyError(e)) }
            null
        }
    }

    /**
     * Needs no node; the browse call takes no node id.
     */
    fun loadMarket() = launchSafe {
        val res = api.marketBrowse()
        _state.update { it.copy(marketBrowse = res.listings) }
    }

    fun loadMyListings() {
        val nodeId = _state.value.nodeId ?: return
        launchSafe {
            val res = api.marketMine(nodeId)
            _state.update { it.copy(myListings = res.listings) }
        }
    }

    /**
     * The card list and the listings are reloaded because listing a card changes both; the message
     * is written last for the same launchSafe reason as above.
     */
    fun listCardForSale(cardId: String, price: Int) {
        val nodeId = _state.value.nodeId ?: return fail("No node yet")
        launchSafe {
            val res = api.marketList(nodeId, cardId, price)
            loadCards()
            loadMyListings()
            _state.update { it.copy(message = "${res.card.name} listed for ${res.price} STACK") }
        }
    }

    fun cancelListing(listingId: String) {
        val nodeId = _state.value.nodeId ?: return fail("No node yet")
        launchSafe {
            api.marketCancel(nodeId, listingId)
            loadCards()
            loadMyListings()
            _state.update { it.copy(message = "Listing cancelled") }
        }
    }

    /**
     * The market is reloaded here, not my listings, since a purchase removes someone else's
     * listing.
     */
    fun buyListing(listingId: String) {
        val nodeId = _state.value.nodeId ?: return fail("No node yet")
        launchSafe {
            val res = api.marketBuy(nodeId, listingId)
            loadCards()
            loadMarket()
            refreshDashboard()
            _state.update { it.copy(message = "Bought ${res.card.name} for ${res.price} STACK") }
        }
    }

    fun loadBattles() {
        val nodeId = _state.value.nodeId ?: return
        launchSafe {
            val res = api.battles(nodeId)
            _state.update { it.copy(battles = res) }
        }
    }

    fun createBattle() {
        val nodeId = _state.value.nodeId ?: return fail("No node yet")
        launchSafe {
            api.createBattle(nodeId)
            loadBattles()
            refreshDashboard()
            _state.update { it.copy(message = "Battle created — waiting for 2 more players nearby") }
        }
    }

    /**
     * The message text depends on the battle returned by the join call: a win for this node, a win
     * for someone else, or still waiting.
     */
    fun joinBattle(battleId: String) {
        val nodeId = _state.value.nodeId ?: return fail("No node yet")
        launchSafe {
            val battle = api.joinBattle(nodeId, battleId)
            val msg = when {
                // The payout shown is three stakes minus the rake, with a missing rake counted as
                // 0: a stake of 10 and a rake of 3 gives 27, and a stake of 10 with no rake gives
                // 30.
                battle.status == "resolved" && battle.winner_node_id == nodeId ->
                    "Battle resolved — you won ${battle.stake_amount * 3 - (battle.rake_amount ?: 0)} STACK!"
                battle.status == "resolved" -> "Battle resolved — ${battle.winner_node_id} won"
                else -> "Joined battle — waiting for more players"
            }
            loadBattles()
            refreshDashboard()
            _state.update { it.copy(message = msg) }
        }
    }

    fun cancelBattle(battleId: String) {
        val nodeId = _state.value.nodeId ?: return fail("No node yet")
        launchSafe {
            api.cancelBattle(nodeId, battleId)
            loadBattles()
            refreshDashboard()
            _state.update { it.copy(message = "Battle cancelled — stakes refunded") }
        }
    }

    fun loadProbes() {
        val nodeId = _state.value.nodeId ?: return
        launchSafe {
            val res = api.probes(nodeId)
            _state.update { it.copy(probes = res) }
        }
    }

    /**
     * Runs the probe on the IO dispatcher, so blocking network work stays off the main thread.
     */
    private suspend fun measureLatency(host: String): Pair<Boolean, Double?> =
        withContext(Dispatchers.IO) { latencyProbe(host) }

    fun runProbe(targetId: String, host: String) {
        val nodeId = _state.value.nodeId ?: return fail("No node yet")
        // probeRunning marks the target being probed; it is reset in the finally block below.
        _state.update { it.copy(probeRunning = targetId, message = null, error = null) }
        // Like openCard, this tracks progress per target through probeRunning rather than the
        // shared loading flag.
        viewModelScope.launch {
            try {
                // reachable and latency are sent to the server as measured; the server's reply
                // decides whether there is a reward.
                val (reachable, latency) = measureLatency(host)
                val res = api.submitProbe(nodeId, targetId, latency, reachable)
                loadProbes()
                val msg = when {
                    // The latency is rounded to whole milliseconds by "%.0f", so 42.6 is shown as
                    // 43.
                    res.rewarded -> "Probe ok — ${latency?.let { String.format("%.0f", it) }}ms, +${res.reward} STACK"
                    res.plausible -> "Probe ok — ${latency?.let { String.format("%.0f", it) }}ms, daily cap reached (no reward)"
                    else -> "Probe unreachable or too slow — no reward"
                }
                _state.update {
                    // Results are keyed by target id, so a new run on the same target replaces the
                    // earlier entry.
                    val updated = it.probeResults + (targetId to ProbeResult(latency, res.plausible, res.rewarded, res.reward))
                    it.copy(probeResults = updated, message = msg)
                }
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message ?: "Probe failed") }
            } finally {
                _state.update { it.copy(probeRunning = null) }
            }
        }
    }

    /**
     * Enabling requires a node and otherwise changes nothing; disabling is always allowed.
     */
    fun setRelaySharing(enabled: Boolean) {
        val nodeId = _state.value.nodeId
        if (enabled && nodeId == null) {
            fail("Create a node first")
            return
        }
        prefs.edit().putBoolean("relay_sharing", enabled).apply()
        _state.update { it.copy(relaySharing = enabled) }
        if (enabled) {
            // The service gets the node id and the server URL as they are at this moment; a later
            // URL change turns sharing off through setServerUrl.
            RelayService.start(getApplication(), nodeId!!, _state.value.serverUrl)
        } else {
            RelayService.stop(getApplication())
        }
    }

    /**
     * Always asks for 50 rows and replaces the whole list.
     */
    fun loadLeaderboard() = launchSafe {
        val rows = api.leaderboard(50)
        _state.update { it.copy(leaderboard = rows) }
    }

    // Marks the state as loading, clears message and error, then runs the block.
    private fun launchSafe(block: suspend () -> Unit) {
        // This update runs at once on the calling thread, before the coroutine starts. That is why
        // callers that start nested loads set their message after those loads.
        _state.update { it.copy(loading = true, message = null, error = null) }
        viewModelScope.launch {
            try {
                block()
            } catch (e: Exception) {
                // Only Exception is caught. A cancellation also lands here, because it is an
                // Exception subclass.
                _state.update { it.copy(error = friendlyError(e)) }
            } finally {
                // The flag is cleared however the block ends. With overlapping launches, the first
                // one to finish clears it for all.
                _state.update { it.copy(loading = false) }
            }
        }
    }

    /**
     * Maps low-level network exceptions to a user-facing message.
     */
    private fun friendlyError(e: Exception): String {
        // Both the class name and the message are checked, and the first matching rule wins. A
        // SocketTimeoutException matches the timeout rule, an UnknownHostException or a
        // ConnectException matches the connection rule, and an exception with a blank message and
        // no match gets the generic retry text.
        val cls = e::class.simpleName ?: ""
        val msg = e.message ?: ""
        return when {
            cls.contains("Timeout") || msg.contains("timeout", ignoreCase = true) ->
                "Server took too long to respond — check your connection and try again."
            cls.contains("UnknownHost") ||
            cls.contains("ConnectException") ||
            msg.contains("Unable to resolve host", ignoreCase = true) ->
                "Couldn't reach the Acme server — check your internet connection."
            // Any other non-blank message is shown unchanged.
            msg.isBlank() -> "Request failed — please try again."
            else -> msg
        }
    }

    /**
     * Also lowers the loading flag, and stores a null message as it is.
     */
    private fun fail(msg: String?) {
        _state.update { it.copy(loading = false, error = msg) }
    }
}
