/*
 * Unit tests of rules below the UI: how server errors become messages, the TCP latency probe,
 * Base58 encoding and the two-card fuse selection. None of them launches an activity.
 */
package com.talvivia.app

import androidx.test.core.app.ApplicationProvider
import com.talvivia.app.data.NovaApi
import com.talvivia.app.wallet.Base58
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun serverDetailBecomesTheErrorMessage() {
        val e = runCatching { runBlocking { NovaApi(AppTest.backend.url).dashboard("no-such-node") } }.exceptionOrNull()
        assertEquals("Node not found", e?.message)
        // A list-valued detail is joined with "; ", and a body that is not JSON gives null.
        assertEquals("a; b", NovaApi.errorDetail("""{"detail": ["a", "b"]}"""))
        assertNull(NovaApi.errorDetail("<html>Bad gateway</html>"))
    }

    @Test fun latencyProbeConnectsToOpenPortsOnly() {
        ServerSocket(0).use { open ->
            val (reachable, ms) = latencyProbe("localhost:${open.localPort}")
            assertTrue(reachable)
            assertNotNull(ms)
        }
        // Opening and then closing a server socket yields a port that is most likely free, so
        // connecting to it is refused.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals(false to null, latencyProbe("localhost:$closed"))
    }

    @Test fun base58KeepsLeadingZeros() {
        // Each leading zero byte becomes a "1". 0x3A is 58, which is the digits 1 and 0 in base
        // 58, written "21".
        assertEquals("121", Base58.encode(byteArrayOf(0, 0x3A)))
        assertEquals("11", Base58.encode(byteArrayOf(0, 0)))
        assertEquals("JxF12TrwUP45BMd", Base58.encode("Hello World".toByteArray()))
    }

    @Test fun fuseSelectionHoldsTheLastTwo() {
        val vm = NovaViewModel(ApplicationProvider.getApplicationContext())
        // Selecting a third card drops the oldest one, and toggling a selected id removes it.
        listOf("a", "b", "c").forEach(vm::toggleFuseSelection)
        assertEquals(listOf("b", "c"), vm.state.value.fuseSelection)
        vm.toggleFuseSelection("b")
        assertEquals(listOf("c"), vm.state.value.fuseSelection)
        vm.clearFuseSelection()
        assertFalse(vm.state.value.fuseSelection.isNotEmpty())
    }
}
