/*
 * Awaits one mint from the view model and routes the result into one of two state holders.
 */
package com.talvivia.app.ui

import androidx.compose.runtime.MutableState

import com.talvivia.app.NovaViewModel
import com.talvivia.app.data.FuseCardResponse

internal class CardsTabMint(
    private val vm: NovaViewModel,
    private val mintFailed: MutableState<Boolean>,
    private val mintResult: MutableState<FuseCardResponse?>,
) {
    suspend fun run() {
        val minted = vm.mintAwait()
        // A null result counts as failure, and a success does not clear an earlier true in
        // mintFailed.
        if (minted == null) {
            mintFailed.value = true
        } else {
            mintResult.value = minted
        }
    }
}
