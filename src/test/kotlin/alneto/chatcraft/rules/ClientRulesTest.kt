package alneto.chatcraft.rules

import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.PremiumError
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerHealthPacket
import alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_12_2
import alneto.chatcraft.data.event.DisconnectCause
import alneto.chatcraft.data.event.DisconnectEvent
import alneto.chatcraft.models.ChatEntry
import com.github.steveice10.mc.v1_12_2.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.ClientRequestPacket
import net.kyori.adventure.text.Component
import org.geysermc.mcprotocollib.network.event.session.DisconnectedEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.IOException

// MinecraftClient's own rules: reconnect staggering, disconnect classification, low-health disconnect,
// auto-respawn and keyword notifications.
class ClientRulesTest {
    @Test
    fun aReconnectDueBeforeAnotherOneIsPushedBehindIt() {
        val last = MinecraftClient::class.java.getDeclaredField("lastScheduledReconnectTime").apply { isAccessible = true }
        val saved = last.getLong(null)
        try {
            last.setLong(null, 0L)
            assertEquals(20_000L, MinecraftClient.getStaggeredReconnectDelay(20))
            // Due at now + 10 s, before the one at +20 s: it goes 30 s after that one.
            val second = MinecraftClient.getStaggeredReconnectDelay(10)
            assertTrue(second in 40_001L..50_000L, "second = $second")
        } finally {
            last.setLong(null, saved)
        }
    }

    @Test
    fun aLoginFailureWithACauseNeedsPremiumWhileAPlainKickDoesNot() {
        fun classify(reason: String, cause: Throwable?): DisconnectEvent {
            val t = TestClient(340)
            t.client.disconnected(DisconnectedEvent(t.session, Component.text(reason), cause))
            return t.listener.of("disconnection").single() as DisconnectEvent
        }
        val premium = classify("Login failed: Invalid session", IOException("auth"))
        assertEquals(PremiumError.PREMIUM_ERROR_REQUIRES_PREMIUM, premium.isPremiumError)
        assertEquals(DisconnectCause.AUTHENTICATION, premium.cause)
        assertEquals(DisconnectCause.OTHER, classify("Login failed: Invalid session", null).cause)
        assertEquals(DisconnectCause.OTHER, classify("Login failed: Authentication service unavailable.", IOException("x")).cause)
    }

    @Test
    fun lowHealthDisconnectsOnceAndLogsTheReason() {
        val t = TestClient(340, prefs(autoRespawn = true, disconnectBelowHearts = 5))
        t.client.chatEntry = ChatEntry(4, "demo", "v1_12_2")
        t.client.onHealthUpdate(WrappedServerPlayerHealthPacket(8f, 20, 0f))
        t.client.onHealthUpdate(WrappedServerPlayerHealthPacket(0f, 20, 0f))

        assertEquals(listOf<Any?>(8f), t.listener.of("safetyDisconnect"))
        assertEquals(listOf(4 to "AFK_LOW_HEALTH_DISCONNECT|5"), t.env.chats.map { it.chatId to it.text })
        assertTrue(t.client.manualDisconnect)
        assertTrue(waitFor { t.session.disconnects.isNotEmpty() })
        assertEquals(listOf("AFK_LOW_HEALTH_DISCONNECT|5"), t.session.disconnects)
    }

    @Test
    fun deathIsFollowedByAnAutomaticRespawn() {
        val t = TestClient(340, prefs(autoRespawn = true)) { PacketHandler_v1_12_2(it, emptyList(), ClasspathResources) }
        t.client.onHealthUpdate(WrappedServerPlayerHealthPacket(20f, 20, 0f))
        t.client.onHealthUpdate(WrappedServerPlayerHealthPacket(0f, 20, 0f))
        // The first attempt comes about 1.5 s after the death.
        try {
            assertTrue(waitFor { t.session.sentOf<ClientRequestPacket>().isNotEmpty() })
            assertEquals(ClientRequest.RESPAWN, t.session.sentOf<ClientRequestPacket>().first().request)
        } finally {
            t.client.clear() // ends the remaining attempts
        }
    }

    @Test
    fun theFirstListedKeywordInTheCleanedMessageIsReported() {
        val t = TestClient(340, prefs(keywords = arrayOf("Steve", "Alex")))
        t.client.onMessagePacket(Component.text("<§aAlex§r> hi Steve"))
        t.client.onMessagePacket(Component.text("<Bob> hello"))
        assertEquals(listOf<Any?>("Steve" to "<Alex> hi Steve"), t.listener.of("keyword"))
    }
}
