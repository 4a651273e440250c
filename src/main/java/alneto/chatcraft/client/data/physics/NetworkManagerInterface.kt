package alneto.chatcraft.client.data.physics

/**
 * Interface for network operations needed by the physics engine.
 */
interface NetworkManagerInterface {
    /** Whether the client is in the PLAY network state (not e.g. CONFIGURATION). */
    fun isInPlayState(): Boolean

    /**
     * Send a player position and rotation packet to the server.
     */
    fun sendMovePlayerPosRot(
        x: Double, y: Double, z: Double,
        yaw: Float, pitch: Float,
        onGround: Boolean,
        horizontalCollision: Boolean? = null
    )

    /**
     * Send a player position packet to the server.
     */
    fun sendMovePlayerPos(
        x: Double, y: Double, z: Double,
        onGround: Boolean,
        horizontalCollision: Boolean? = null
    )

    /**
     * Send a player rotation packet to the server.
     */
    fun sendMovePlayerRot(
        yaw: Float, pitch: Float,
        onGround: Boolean,
        horizontalCollision: Boolean? = null
    )

    /**
     * Send an on-ground status packet to the server.
     */
    fun sendMovePlayerStatusOnly(
        onGround: Boolean,
        horizontalCollision: Boolean? = null
    )

    /**
     * Accept a teleportation from the server.
     */
    fun sendAcceptTeleportationAndMove(
        x: Double, y: Double, z: Double,
        yaw: Float, pitch: Float,
        teleportId: Int
    )

    /**
     * Send a client tick end packet.
     */
    fun sendClientTickEnd()

    /**
     * Send a player ability update.
     */
    fun sendPlayerAbilities(
        flags: Byte,
        flyingSpeed: Float? = null,
        walkingSpeed: Float? = null
    )

    /**
     * Send a player command packet to the server.
     */
    fun sendPlayerCommand(entityId: Int, action: PlayerCommandAction)

    /**
     * Send client player input flags to the server.
     */
    fun sendPlayerInput(
        forward: Boolean,
        backward: Boolean,
        left: Boolean,
        right: Boolean,
        jump: Boolean,
        shift: Boolean,
        sprint: Boolean
    )

    /**
     * Answer a server-sent ping. No-op by default.
     *
     * @param id The ping id.
     */
    fun sendPong(id: Int) {}

    /**
     * Tell the server the player has finished loading. No-op by default.
     */
    fun sendPlayerLoaded() {}
}
