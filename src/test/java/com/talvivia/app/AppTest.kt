/*
 * Base class for the UI tests. Each test launches MainActivity under Robolectric and drives it
 * through the tags and texts the screens expose, while one shared in-process backend answers
 * requests. Every helper first waits for its target to appear while pumping the main looper, so
 * taps do not race the view model's coroutines. onboard builds the app's own wallet and node, and
 * otherPlayer creates further players directly through NovaApi.
 */
package com.talvivia.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.lifecycle.ViewModelProvider
import com.talvivia.app.data.NovaApi
import com.talvivia.app.wallet.Base58
import com.talvivia.backend.NovaBackend
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.Duration
import java.util.Base64

/** Drives MainActivity as a user does, against the backend stand-in started in-process. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Not a rule on its own; it runs inside freshApplication's chain, so the factory reset happens
     * before the activity launches.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The default ViewModel factory is a process-wide singleton holding the first test's Application;
     * it is dropped before each launch so the view model gets this test's Application.
     */
    @get:Rule val freshApplication: RuleChain = RuleChain.outerRule { base, _ ->
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        base
    }.around(rule)

    val vm get() = ViewModelProvider(rule.activity)[NovaViewModel::class.java]
    val state get() = vm.state.value

    /** Runs the main looper (where the view model's coroutines resume) until a node matching [m] is shown. */
    private fun waitFor(m: SemanticsMatcher) = try {
        // Each poll advances the paused main looper by 10 ms before checking, since queued
        // main-thread work runs only when the looper is advanced. It gives up after 15 s.
        rule.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: ComposeTimeoutException) {
        // Turns the timeout into an assertion failure that lists every text on screen.
        throw AssertionError("${m.description} is not shown; the screen shows ${texts()}")
    }

    fun see(text: String) = waitFor(hasText(text, substring = true))

    fun tap(text: String) {
        see(text)
        // see matches substrings, but onNodeWithText matches the whole text by default, so tap
        // needs the exact label. It also fails if several nodes carry that label.
        rule.onNodeWithText(text).performClick()
    }

    fun tapTag(tag: String) {
        waitFor(hasTestTag(tag))
        rule.onNodeWithTag(tag).performClick()
    }

    fun tab(label: String) = tapTag("tab $label")

    fun type(field: String, text: String) {
        waitFor(hasTestTag("$field field"))
        rule.onNodeWithTag("$field field").performTextReplacement(text)
    }

    /**
     * Reads the unmerged tree so each Text node's own strings are listed, not its parent's merged
     * text.
     */
    fun texts(): List<String> = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    /** Points the app at the stand-in, connects the wallet and creates a node from the Profile tab. */
    fun onboard(referral: String = ""): String {
        tab("Profile")
        type("Server URL", backend.url)
        tap("Save")
        see("Server URL saved")
        tap("Connect wallet")
        see("Wallet connected")
        type("Referral code", referral)
        tap("Create node")
        see("Node created")
        return state.nodeId!!
    }

    /** Another player with a wallet of its own (signed in through NovaApi) and a node near Helsinki. */
    fun otherPlayer(lat: Double = 60.17, lon: Double = 24.94): Pair<NovaApi, String> = runBlocking {
        val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // The encoded Ed25519 public key ends with the 32 raw key bytes; taking the last 32 drops
        // the encoding header before Base58.
        val address = Base58.encode(keys.public.encoded.takeLast(32).toByteArray())
        val message = "test wants you to sign in with your Solana account:\n$address"
        val signature = Signature.getInstance("Ed25519").run { initSign(keys.private); update(message.toByteArray()); sign() }
        val api = NovaApi(backend.url)
        // The session token is stored on this api, so its later calls act as this player.
        api.setSessionToken(api.connectWallet(address, message, Base64.getEncoder().encodeToString(signature)).session_token)
        val node = api.createNode(address, "phone", "FI", null).node_id
        api.heartbeat(node, lat, lon)
        api to node
    }

    companion object {
        /**
         * Started lazily on first use and shared by every test in the JVM, so nodes and counters
         * built up by earlier tests stay on it.
         */
        val backend: NovaBackend by lazy { NovaBackend().start() }
    }
}
