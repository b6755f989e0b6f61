/*
 * Profile tab: sets the server URL, creates an account or a wallet session, creates a node and
 * toggles relay sharing, then shows NFT details and the leaderboard once they are loaded. The text
 * fields hold local drafts that reach the view model only through Save or Create node.
 */
package com.talvivia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.talvivia.app.NovaViewModel
import com.talvivia.app.UiState

@Composable
fun ProfileScreen(vm: NovaViewModel, state: UiState, sender: ActivityResultSender) {
    // Seeded from state only on first composition, so a later change of state.serverUrl does not
    // overwrite what the user is typing.
    var url by remember { mutableStateOf(state.serverUrl) }
    var country by remember { mutableStateOf("") }
    var referral by remember { mutableStateOf("") }
    Screen(state) {
        item {
            Column {
                Field("Server URL", url) { url = it }
                Btn("Save") { vm.setServerUrl(url) }
                Btns("Create account" to vm::createAccount, "Connect wallet" to { vm.connectWallet(sender) })
                state.walletAddress?.let { Text("Wallet: $it") }
                Field("Country", country) { country = it }
                Field("Referral code", referral) { referral = it }
                Btn("Create node") { vm.createNode(country, referral) }
                state.nodeId?.let { Text("Node: $it") }
                SwitchRow("Relay sharing", state.relaySharing, vm::setRelaySharing)
                Btns("Load NFT" to vm::loadNft, "Leaderboard" to vm::loadLeaderboard)
            }
        }
        // This block appears only after an NFT is in state. listOfNotNull drops the explorer and
        // image lines when their values are null.
        state.nft?.let { n ->
            item {
                Column {
                    listOfNotNull(
                        "Name: ${n.name}", "Device: ${n.device}", "Tier: ${n.tier}",
                        "Mint status: ${n.mint_status ?: if (n.minted) "minted" else "not minted"}",
                        n.explorer_url?.let { "Explorer: $it" }, state.nftImageUrl?.let { "Image: $it" },
                    ).forEach { Text(it) }
                }
            }
        }
        items(state.leaderboard.size) { i ->
            val e = state.leaderboard[i]
            Text("#${e.rank} ${e.node_id} ${e.country ?: "-"} ${e.stack}")
        }
    }
}
