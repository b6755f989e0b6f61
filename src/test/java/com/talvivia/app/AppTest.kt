package com.talvivia.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.talvivia.backend.NovaBackend
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Drives MainActivity as a user does, against the backend stand-in started in-process. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    val vm get() = ViewModelProvider(rule.activity)[NovaViewModel::class.java]
    val state get() = vm.state.value

    /** Runs the main looper (where the view model's coroutines resume) until [text] is shown. */
    fun see(text: String) = rule.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun tap(text: String) {
        see(text)
        rule.onNodeWithText(text).performClick()
    }

    fun tapTag(tag: String) = rule.onNodeWithTag(tag).performClick()

    fun tab(label: String) = tapTag("tab $label")

    fun type(field: String, text: String) = rule.onNodeWithTag("$field field").performTextReplacement(text)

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

    companion object {
        val backend: NovaBackend by lazy { NovaBackend().start() }
    }
}
