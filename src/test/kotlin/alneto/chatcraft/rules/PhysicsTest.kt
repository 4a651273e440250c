/*
 * Runs the physics manager over a client that holds one chunk with a stone floor. The chunk goes
 * through the 1.12.2 handler's wrapper and onChunkDataPacket. createPhysicsManager then builds the
 * manager, which is set on the client and given the login packet before any position packet. Tests
 * tick the manager, feed it server position packets and read back what the session sent.
 */
package alneto.chatcraft.rules

import alneto.chatcraft.client.data.physics.PhysicsManager
import alneto.chatcraft.client.data.physics.createPhysicsManager
import alneto.chatcraft.client.packetWrappers.WrappedChunkDataPacket
import alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_12_2
import com.github.steveice10.mc.common.chunk.StateStorage
import com.github.steveice10.mc.v1_12_2.protocol.data.game.chunk.Chunk
import com.github.steveice10.mc.v1_12_2.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_12_2.protocol.data.game.world.block.BlockState
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.world.ServerChunkDataPacket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Movement physics over MinecraftClient (1.12.2): a stone floor filling y = 64 of chunk (0, 0).
class PhysicsTest {
    private fun floorWorld(): Pair<TestClient, PhysicsManager> {
        val t = TestClient(340) { PacketHandler_v1_12_2(it, emptyList(), ClasspathResources) }
        val floor = StateStorage(BlockState(0, 0)).apply {
            // Local y 0 of section 4 is world y 4 * 16 + 0 = 64, so the floor's top face is at y =
            // 65.
            for (x in 0..15) for (z in 0..15) set(x, 0, z, BlockState(1, 0))
        }
        val sections = arrayOfNulls<Chunk>(16).also { it[4] = Chunk(floor) }
        t.client.onChunkDataPacket(t.handler!!.getPacketWrapper(ServerChunkDataPacket(Column(0, 0, sections))) as WrappedChunkDataPacket)
        val pm = t.client.createPhysicsManager()
        t.client.physicsManager = pm
        pm.handleLoginPacket(1)
        return t to pm
    }

    @Test
    fun aFallLandsOnTheFloor() {
        val (_, pm) = floorWorld()
        // Start at y = 70, five blocks above the floor's top, with no teleport id.
        pm.handlePlayerPositionPacket(8.5, 70.0, 8.5, 0f, 0f, emptyList(), null)
        // After 60 ticks the fall is over, and the player rests exactly at 65.0 on the floor's top
        // face.
        repeat(60) { pm.tickOnce() }
        val p = pm.player!!
        assertEquals(65.0, p.position.y, 1e-9)
        assertTrue(p.onGround)
    }

    @Test
    fun aTeleportIsAcknowledgedWithItsId() {
        val (t, pm) = floorWorld()
        // A position packet with teleport id 5 is confirmed with that id. It is also echoed as a
        // position-and-rotation packet with the same coordinates and yaw.
        pm.handlePlayerPositionPacket(3.5, 65.0, 3.5, 90f, 0f, emptyList(), 5)
        assertEquals(listOf(5), t.session.sentOf<ClientTeleportConfirmPacket>().map { it.teleportId })
        val echo = t.session.sentOf<ClientPlayerPositionRotationPacket>().single()
        assertEquals(listOf(3.5, 65.0, 3.5, 90.0), listOf(echo.x, echo.y, echo.z, echo.yaw.toDouble()))
    }

    @Test
    fun aTurnSendsYawAndPitchInTheirPlaces() {
        val (t, _) = floorWorld()
        // Checks that yaw 90 and pitch 10 land in the matching packet fields and are not swapped.
        t.client.sendPlayerRotationPacket(90f, 10f, true, false)
        val turn = t.session.sentOf<ClientPlayerRotationPacket>().single()
        assertEquals(90f to 10f, turn.yaw to turn.pitch)
    }

    @Test
    fun aBlockBelowTheWorldIsLikeOneAboveIt() {
        val t = TestClient(340) { PacketHandler_v1_12_2(it, emptyList(), ClasspathResources) }
        // Only section 0, covering y 0 to 15, is present, and it is filled with stone, so y 0
        // reads as stone.
        val sections = arrayOfNulls<Chunk>(16).also { it[0] = Chunk(StateStorage(BlockState(1, 0))) }
        t.client.onChunkDataPacket(t.handler!!.getPacketWrapper(ServerChunkDataPacket(Column(0, 0, sections))) as WrappedChunkDataPacket)
        assertEquals(1, t.client.getAbsoluteBlock(8, 0, 8)?.blockId)
        // y = -5 below the world and y = 300 above its 16 sections give the same result, and
        // neither lookup records an exception.
        assertEquals(t.client.getAbsoluteBlock(8, 300, 8), t.client.getAbsoluteBlock(8, -5, 8))
        assertTrue(t.env.exceptions.isEmpty())
    }
}
