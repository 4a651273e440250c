/*
 * Tests how DisconnectEvent chooses its cause from a premium error, a forge flag, an out-of-memory
 * flag and the reason text, and that the earlier checks win when several of them hold.
 */
package alneto.chatcraft

import alneto.chatcraft.client.PremiumError
import alneto.chatcraft.data.event.DisconnectCause
import alneto.chatcraft.data.event.DisconnectEvent
import net.kyori.adventure.text.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

// Job 25: how a server-side disconnect is classified.
class DisconnectCauseTest {
    /**
     * Builds an event with defaults that trigger nothing: no premium error, no flags and plain
     * reason text. Each assertion then sets only the input it tests. The reason is supplied as a
     * lambda, and cause is read from the result.
     */
    private fun cause(premium: PremiumError = PremiumError.PREMIUM_ERROR_NONE, forge: Boolean = false,
                      oom: Boolean = false, reason: Component = Component.text("bye")) =
        DisconnectEvent(premium, forge, oom) { reason }.cause

    @Test
    fun causesInOrderOfPrecedence() {
        assertEquals(DisconnectCause.AUTHENTICATION, cause(PremiumError.PREMIUM_ERROR_REQUIRES_PREMIUM, forge = true))
        assertEquals(DisconnectCause.FORGE_REQUIRED, cause(forge = true, oom = true))
        assertEquals(DisconnectCause.OUT_OF_MEMORY, cause(oom = true))
        assertEquals(DisconnectCause.DUPLICATE_LOGIN,
            cause(reason = Component.translatable("multiplayer.disconnect.duplicate_login")))
        assertEquals(DisconnectCause.OTHER, cause(reason = Component.text("Login failed: bad session")))
    }

    @Test
    fun duplicateMarkersMatchAcrossPiecesAndCase() {
        val split = Component.text("You are Already ").append(Component.text("Logged In"))
        assertEquals(DisconnectCause.DUPLICATE_LOGIN, cause(reason = split))
    }
}
