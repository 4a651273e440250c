/*
 * Passes packets to BasePacketHandler.handle as received events on the test session. It then
 * checks the effect on the client, the listener or the session's sent packets. The 1.12.2 handler
 * is used for the encryption and transaction packets. The 26.3 handler is used for the ping,
 * login-finished and container packets.
 */
package alneto.chatcraft.rules

import alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_12_2
import alneto.chatcraft.client.protocolHandlers.PacketHandler_v26_3
import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.login.server.EncryptionRequestPacket
import org.geysermc.mcprotocollib.network.event.session.PacketReceivedEvent
import org.geysermc.mcprotocollib.network.packet.Packet
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.item.ItemStack
import org.geysermc.mcprotocollib.v26_3.protocol.packet.common.clientbound.ClientboundPingPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.common.serverbound.ServerboundPongPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.login.clientbound.ClientboundLoginFinishedPacket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

// BasePacketHandler.handle: a received packet becomes MinecraftClient state, listener calls or a reply.
class PacketDispatchTest {
    private fun v1_12_2() = TestClient(340) { PacketHandler_v1_12_2(it, emptyList(), ClasspathResources) }
    private fun v26_3() = TestClient(777) { PacketHandler_v26_3(it, emptyList(), ClasspathResources) }
    /**
     * Wraps a packet in the event the session would deliver and hands it to this client's handler.
     */
    private fun TestClient.receive(packet: Packet) = handler!!.handle(PacketReceivedEvent(session, packet))

    @Test
    fun anEncryptionRequestMeansOnlineMode() {
        val t = v1_12_2()
        // Online mode starts false. The encryption request turns it on in the handler and the
        // client, with one listener call carrying true.
        assertFalse(t.handler!!.isOnlineMode())
        t.receive(EncryptionRequestPacket())
        assertTrue(t.handler.isOnlineMode())
        assertTrue(t.client.onlineMode)
        assertEquals(listOf<Any?>(true), t.listener.of("onlineMode"))
    }

    @Test
    fun onlyARejectedTransactionIsConfirmed() {
        val t = v1_12_2()
        // A transaction with accepted true gets no reply. The rejected one, window 2 and action 9,
        // is answered with a confirm echoing those ids with accepted true.
        t.receive(ServerConfirmTransactionPacket(1, 7, true))
        t.receive(ServerConfirmTransactionPacket(2, 9, false))
        val sent = t.session.sentOf<ClientConfirmTransactionPacket>().single()
        assertEquals(listOf<Any>(2, 9, true), listOf(sent.windowId, sent.actionId, sent.accepted))
    }

    @Test
    fun aPingIsAnsweredWithAPong() {
        val t = v26_3()
        t.receive(ClientboundPingPacket(42))
        // The pong carries the ping's id, 42.
        assertEquals(listOf(42), t.session.sentOf<ServerboundPongPacket>().map { it.id })
    }

    @Test
    fun theLoginProfileSetsTheUuidAndStartsConfiguration() {
        val t = v26_3()
        val id = UUID(3, 4)
        // The profile UUID becomes the client's uuid, and the client enters the configuration
        // phase.
        t.receive(ClientboundLoginFinishedPacket(GameProfile(id, "Steve")))
        assertEquals(id, t.client.uuid)
        assertTrue(t.client.inConfigurationPhase)
    }

    @Test
    fun aHandlerErrorIsRecordedNotThrown() {
        val t = v26_3()
        // Item 99 is outside the item table.
        t.receive(ClientboundContainerSetContentPacket(0, 1, arrayOf(ItemStack(99, 1, null))))
        // The failed table lookup is caught and recorded in the test environment instead of
        // reaching the caller. The inventory listener is never called because the update stops at
        // the error.
        assertTrue(t.env.exceptions.single() is ArrayIndexOutOfBoundsException)
        assertTrue(t.listener.of("playerInventory").isEmpty())
    }

}
