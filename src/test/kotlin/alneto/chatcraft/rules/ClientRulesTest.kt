/*
 * Checks three behaviours of MinecraftClient directly, without a server. The first is how
 * getStaggeredReconnectDelay spaces reconnects using a static last-scheduled time. The second is
 * how a disconnect with a login-failure reason becomes a DisconnectEvent with a cause. The third
 * is that the low-health safety disconnect fires only once. Each test builds its own client and
 * reads back what its listener recorded.
 */
package alneto.chatcraft.rules

import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerHealthPacket
import alneto.chatcraft.data.event.DisconnectCause
import alneto.chatcraft.data.event.DisconnectEvent
import net.kyori.adventure.text.Component
import org.geysermc.mcprotocollib.network.event.session.DisconnectedEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.IOException

// MinecraftClient's own rules: reconnect staggering, disconnect classification, low-health disconnect.
class ClientRulesTest {
    @Test
    fun aReconnectDueBeforeAnotherOneIsPushedBehindIt() {
        // lastScheduledReconnectTime is static, read with a null receiver, so every client and
        // test shares it. Reflection lets the test zero it and then restore the saved value in
        // finally, so other tests are not affected.
        val last = MinecraftClient::class.java.getDeclaredField("lastScheduledReconnectTime").apply { isAccessible = true }
        val saved = last.getLong(null)
        try {
            last.setLong(null, 0L)
            // With the last scheduled time at 0, a 20-second request comes back as plain
            // milliseconds: 20 s gives 20_000.
            assertEquals(20_000L, MinecraftClient.getStaggeredReconnectDelay(20))
            // Due at now + 10 s, before the one at +20 s: it goes 30 s after that one.
            val second = MinecraftClient.getStaggeredReconnectDelay(10)
            // The first reconnect is due at now + 20 s, so the second is placed 30 s later, at 50
            // s from the first call. If the second call runs some milliseconds after the first,
            // the delay is 50_000 minus those milliseconds. The range therefore allows up to
            // nearly 10 s between the two calls.
            assertTrue(second in 40_001L..50_000L, "second = $second")
        } finally {
            last.setLong(null, saved)
        }
    }

    @Test
    fun aLoginFailureWithoutACauseOrWithTheServiceDownIsNoPremiumRequirement() {
        fun classify(reason: String, cause: Throwable?): DisconnectEvent {
            val t = TestClient(340)
            t.client.disconnected(DisconnectedEvent(t.session, Component.text(reason), cause))
            return t.listener.of("disconnection").single() as DisconnectEvent
        }
        // Neither a reason with no cause nor a service-unavailable reason with an IOException
        // counts as a premium requirement; both map to OTHER.
        assertEquals(DisconnectCause.OTHER, classify("Login failed: Invalid session", null).cause)
        assertEquals(DisconnectCause.OTHER, classify("Login failed: Authentication service unavailable.", IOException("x")).cause)
    }

    @Test
    fun aSecondLowHealthPacketDoesNotDisconnectAgain() {
        val t = TestClient(340, prefs(disconnectBelowHearts = 5))
        t.client.onHealthUpdate(WrappedServerPlayerHealthPacket(8f, 20, 0f))
        t.client.onHealthUpdate(WrappedServerPlayerHealthPacket(0f, 20, 0f))
        // The first packet triggers the disconnect and is recorded with its health of 8. The
        // second packet is lower still but adds no second call.
        assertEquals(listOf<Any?>(8f), t.listener.of("safetyDisconnect"))
    }
}
