/*
 * Card tests. They seed cards through NovaApi rather than the UI, then check how the Cards tab
 * lists, sells, mints and trades them.
 */
package com.talvivia.app

import com.talvivia.app.data.NovaApi
import kotlinx.coroutines.runBlocking
import org.junit.Test

class CardsJobsTest : AppTest() {
    /** Opens [n] common cards for [node] at the spawn nearest to it; gives their ids. */
    private fun openCommons(node: String, n: Int, api: NovaApi = NovaApi(backend.url)) = runBlocking {
        api.heartbeat(node, 60.17, 24.94)
        // Each iteration queries the nearby spawns again and opens the first one. The heartbeat
        // first sets the node's position, and the spawns are looked up around it.
        List(n) { api.openCard(node, api.cardsNearby(node).spawns.first().id).id }
    }

    @Test fun collectionByRarityAndSell() {
        val card = openCommons(onboard(), 1).single()
        tab("Cards")
        see("Common")
        tapTag("Sell $card")
        type("Price", "300")
        tap("List for sale")
        see(" listed for 300 STACK")
        see("No cards yet")
    }

    @Test fun mintTwoMatchingCards() {
        // A mint with one picked card must fail with the exactly-two message; Clear then empties
        // the selection before the real pair is picked.
        val (a, b) = openCommons(onboard(), 2)
        tab("Cards")
        tapTag("section Mint")
        tapTag("pick $a")
        see("Selected: 1/2")
        tap("Mint selected")
        see("Select exactly 2 cards to mint")
        tap("Clear")
        see("Selected: 0/2")
        tapTag("pick $a")
        tapTag("pick $b")
        see("Selected: 2/2")
        tap("Mint selected")
        see("Minted!")
        see("is now common Lvl 2/8 — -")
        see("common Lvl 2/8")
        see("Cooling down")
    }

    @Test fun mintFailureShowsTheServerReason() {
        val node = onboard()
        val (a, b) = openCommons(node, 2)
        tab("Cards")
        tapTag("section Mint")
        tapTag("pick $a")
        tapTag("pick $b")
        see("Selected: 2/2")
        // Card b is listed on the server after being selected, so the mint fails there; the screen
        // must show the server's reason.
        runBlocking { NovaApi(backend.url).marketList(node, b, 100) }
        tap("Mint selected")
        see("Mint failed")
        see("Card is listed on the market")
    }

    @Test fun marketBuyAndCancel() {
        val (seller, sellerNode) = otherPlayer()
        // The seller lists through its own api, so Buy appears on a listing the app's node does
        // not own, while the app's own listing offers Cancel.
        val forSale = runBlocking { seller.marketList(sellerNode, openCommons(sellerNode, 1, seller).single(), 700).id }
        val node = onboard()
        val mine = runBlocking { NovaApi(backend.url).marketList(node, openCommons(node, 1).single(), 400).id }
        tab("Cards")
        tapTag("section Market")
        tapTag("Buy $forSale")
        see("for 700 STACK?")
        tap("Confirm")
        see("Bought Common Unit #")
        tapTag("Cancel $mine")
        see("Listing cancelled")
    }
}
