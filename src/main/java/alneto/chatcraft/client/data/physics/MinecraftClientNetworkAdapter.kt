/*
 * Adapts the client to the physics engine's network interface by passing each call straight to the
 * matching client send method, with no buffering or reordering. Play state means the client is
 * connected and past its configuration phase. A null horizontal-collision flag is sent as false.
 * The abilities and player-command calls have empty bodies, so nothing reaches the server for
 * them.
 */
package alneto.chatcraft.client.data.physics

import alneto.chatcraft.client.MinecraftClient

/**
 * Adapter that bridges MinecraftClient to the NetworkManagerInterface.
 */
class MinecraftClientNetworkAdapter(
    private val client: MinecraftClient
) : NetworkManagerInterface {
    
    // Player movement packets are only valid once the client is connected and
    // no longer in the configuration phase.
    override fun isInPlayState(): Boolean = client.isConnected() && !client.inConfigurationPhase
    
    override fun sendMovePlayerPosRot(
        x: Double, y: Double, z: Double,
        yaw: Float, pitch: Float,
        onGround: Boolean,
        horizontalCollision: Boolean?
    ) {
        // The interface defaults horizontalCollision to null, so callers that leave it out report
        // no horizontal collision.
        client.sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, onGround, horizontalCollision ?: false)
    }
    
    override fun sendMovePlayerPos(
        x: Double, y: Double, z: Double,
        onGround: Boolean,
        horizontalCollision: Boolean?
    ) {
        client.sendPlayerPositionPacket(x, y, z, onGround, horizontalCollision ?: false)
    }
    
    override fun sendMovePlayerRot(
        yaw: Float, pitch: Float,
        onGround: Boolean,
        horizontalCollision: Boolean?
    ) {
        client.sendPlayerRotationPacket(yaw, pitch, onGround, horizontalCollision ?: false)
    }
    
    override fun sendMovePlayerStatusOnly(
        onGround: Boolean,
        horizontalCollision: Boolean?
    ) {
        client.sendFlying(onGround, horizontalCollision ?: false)
    }
    
    override fun sendAcceptTeleportationAndMove(
        x: Double, y: Double, z: Double,
        yaw: Float, pitch: Float,
        teleportId: Int
    ) {
        // The coordinates and rotation go out in the same client call as the teleport id, so the
        // move and the confirmation cannot be separated here.
        client.sendClientTeleportConfirmPacket(x, y, z, yaw, pitch, teleportId)
    }
    
    override fun sendClientTickEnd() {
        client.sendClientTickEnd()
    }

    override fun sendPlayerAbilities(flags: Byte, flyingSpeed: Float?, walkingSpeed: Float?) {
        // Client -> server abilities packet is not wired up.
    }

    override fun sendPlayerCommand(entityId: Int, action: PlayerCommandAction) {
        // Client -> server player command packets are not wired up.
    }

    override fun sendPlayerInput(
        forward: Boolean,
        backward: Boolean,
        left: Boolean,
        right: Boolean,
        jump: Boolean,
        shift: Boolean,
        sprint: Boolean
    ) {
        client.sendPlayerInputPacket(forward, backward, left, right, jump, shift, sprint)
    }

    override fun sendPong(id: Int) {
        // Echoes the id unchanged and replaces the interface's no-op default.
        client.sendPongPacket(id)
    }

    override fun sendPlayerLoaded() {
        // Also replaces a no-op interface default.
        client.sendPlayerLoaded()
    }
}
