package alneto.chatcraft.client.data.physics

import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.data.Vec3D
import alneto.chatcraft.data.event.Position

/**
 * Creates a PhysicsManager instance configured for a MinecraftClient.
 * This factory function wires up all the necessary adapters.
 */
fun MinecraftClient.createPhysicsManager(): PhysicsManager {
    // Every adapter wraps this same client, and protocolVersion comes from its versionCode. The
    // pre-tick hook is set inside apply, so the returned manager already has it.
    return PhysicsManager(
        protocolVersion = versionCode,
        world = MinecraftClientWorldAdapter(this),
        networkManager = MinecraftClientNetworkAdapter(this),
        inventoryManager = MinecraftClientInventoryAdapter(this),
    ).apply {
        // Apply the held inputs to the player before each physics step.
        onPrePhysicsTick = { physics -> applyHeldInputs(physics) }
    }
}

/**
 * Extension to convert Position to Vec3D.
 */
fun Position.toVec3D(): Vec3D = Vec3D(x, y, z)

/**
 * Extension to convert Vec3D to Position.
 */
fun Vec3D.toPosition(yaw: Float = 0f, pitch: Float = 0f): Position = 
    Position(x = x, y = y, z = z, yaw = yaw, pitch = pitch)
