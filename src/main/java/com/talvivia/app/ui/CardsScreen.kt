package com.talvivia.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvivia.app.NovaViewModel
import com.talvivia.app.UiState
import com.talvivia.app.data.FuseCardResponse
import com.talvivia.app.data.MarketListingRow
import com.talvivia.app.data.OwnedCard
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val rarityOrder = listOf("common", "rare", "epic", "legendary")

@Composable
fun CardsScreen(vm: NovaViewModel, state: UiState) {
    var section by remember { mutableStateOf("Collection") }
    val selling = remember { mutableStateOf<OwnedCard?>(null) }
    val pendingBuy = remember { mutableStateOf<MarketListingRow?>(null) }
    val mintFailed = remember { mutableStateOf(false) }
    val mintResult = remember { mutableStateOf<FuseCardResponse?>(null) }
    val nowTick = remember { mutableStateOf(System.currentTimeMillis()) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(section) {
        when (section) {
            "Collection" -> vm.loadCards()
            "Market" -> { vm.loadMarket(); vm.loadMyListings() }
            else -> { while (true) { delay(1000); nowTick.value = System.currentTimeMillis() } }
        }
    }
    Screen(state, top = {
        Column {
            Row(Modifier.fillMaxWidth()) {
                listOf("Collection", "Mint", "Market").forEach { s ->
                    val pad = PaddingValues(4.dp)
                    val m = Modifier.weight(1f).testTag("section $s")
                    if (s == section) Button({ section = s }, m, contentPadding = pad) { Text(s) }
                    else OutlinedButton({ section = s }, m, contentPadding = pad) { Text(s) }
                }
            }
            when (section) {
                "Mint" -> Btns("Clear" to vm::clearFuseSelection, "Mint selected" to {
                    if (state.fuseSelection.size != 2) vm.fuseSelected()
                    else scope.launch { CardsTabMint(vm, mintFailed, mintResult).run() }
                })
                "Market" -> Btns("Browse" to vm::loadMarket, "My listings" to vm::loadMyListings)
            }
        }
    }) {
        when (section) {
            "Collection" -> {
                if (state.cards.isEmpty()) item { Text("No cards yet") }
                state.cards.groupBy { it.rarity.lowercase() }.toList()
                    .sortedBy { (r, _) -> rarityOrder.indexOf(r).let { if (it < 0) 9 else it } }
                    .forEach { (rarity, cards) ->
                        item { Text(rarity.cap(), color = rarityColor(rarity), style = MaterialTheme.typography.titleMedium) }
                        val piece = CardCategoryItem(cards, selling)
                        val key = CardCategoryKey({ "c" + (it as OwnedCard).id }, cards)
                        items(cards.size, key = { key(it)!! }, contentType = CardCategoryContentType(CardCategoryDefaultContentType, cards)) {
                            piece(this, it)
                        }
                    }
            }
            "Mint" -> {
                val cards = state.cards
                val firstPick = cards.firstOrNull { it.id == state.fuseSelection.firstOrNull() }
                val piece = CardsTabItemContent(cards, state, firstPick, nowTick, vm)
                val key = CardsTabKey({ "m" + (it as OwnedCard).id }, cards)
                item { Text("Selected: ${state.fuseSelection.size}/2") }
                items(cards.size, key = { key(it)!! }, contentType = CardsTabContentType(CardsTabDefaultContentType, cards)) { i ->
                    Box(Modifier.testTag("pick ${cards[i].id}")) { piece(this@items, i) }
                }
            }
            else -> {
                val other = state.marketBrowse.filter { state.nodeId == null || it.seller_node_id != state.nodeId }
                val mine = state.myListings
                val buy = MarketScreenBuyItem(other, pendingBuy)
                val cancel = MarketScreenCancelItem(mine, vm)
                val k1 = MarketScreenKeyAt({ "b" + (it as MarketListingRow).listing_id }, other)
                val k2 = MarketScreenKeyAt({ "o" + (it as MarketListingRow).listing_id }, mine)
                item { Text("For sale (${other.size})", style = MaterialTheme.typography.titleMedium) }
                items(other.size, key = { k1(it)!! }, contentType = MarketScreenContentTypeAt(MarketScreenDefaultContentType, other)) { buy(this, it) }
                item { Text("Your listings (${mine.size})", style = MaterialTheme.typography.titleMedium) }
                items(mine.size, key = { k2(it)!! }, contentType = MarketScreenContentTypeAtSecond(MarketScreenDefaultContentType, mine)) { cancel(this, it) }
            }
        }
    }
    selling.value?.let { card ->
        var price by remember(card) { mutableStateOf("") }
        Ask("Sell ${card.name}", "List for sale", { price.trim().toIntOrNull()?.let { vm.listCardForSale(card.id, it) } },
            { selling.value = null }, "Cancel") { Field("Price", price) { price = it } }
    }
    pendingBuy.value?.let { row ->
        Ask("Buy ${row.card.name} for ${row.price} STACK?", "Confirm", { vm.buyListing(row.listing_id) }, { pendingBuy.value = null }, "Cancel")
    }
    mintResult.value?.let { r ->
        Ask("Minted!", "OK", {}, { mintResult.value = null }) { Text("${r.name} — ${r.rarity} Lvl ${r.level}/${r.max_level}") }
    }
    if (mintFailed.value) Ask("Mint failed", "OK", {}, { mintFailed.value = false }) { Text(state.error ?: "") }
}
