/*
 * Simulates the local player's movement on the client and reports it to the server as movement
 * packets. Network handlers on the receiving thread change the shared LocalPlayer under its lock,
 * and share the queue of pending teleport and pong replies through pendingTeleportLock. A daemon
 * thread started by startPhysics runs loopIteration once per tick period. While in the play state,
 * each iteration first sends the queued replies, then runs physicsTick under the player's lock if
 * the player has been positioned. physicsTick turns inputs into speed, moves the player through
 * movePlayer and applyMovement with axis-by-axis collision against world colliders, then
 * sendPosition picks the packet to send. Almost every constant and branch depends on
 * protocolVersion, so the same class serves many protocol versions.
 */
package alneto.chatcraft.client.data.physics

import java.time.Instant
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.LockSupport
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

import alneto.chatcraft.client.data.Vec3D
import alneto.chatcraft.client.data.physics.EntitySharedFlagsId.FallFlying
import alneto.chatcraft.client.data.physics.EntitySharedFlagsId.Sprinting
import alneto.chatcraft.client.data.physics.EntitySharedFlagsId.Swimming
import alneto.chatcraft.client.packetWrappers.data.WrappedPositionElement

/**
 * world supplies blocks, colliders, fluid flow and free-space tests; networkManager receives every
 * serverbound packet built here; inventoryManager is read for armour enchantments only on
 * protocols where those are not exposed as player attributes.
 */
class PhysicsManager internal constructor(
    private val protocolVersion: Int,
    private val world: WorldInterface,
    private val networkManager: NetworkManagerInterface,
    private val inventoryManager: InventoryManagerInterface,
) {
    /**
     * Set by startPhysics and cleared by stopPhysics. Both the outer loop and the wait between
     * ticks check it, so a stopped loop leaves after its current iteration and park return, at
     * most about one tick period later.
     */
    private val shouldRun = AtomicBoolean(false)

    // The thread currently allowed to run the physics loop. A loop running on any other thread
    // stops, which makes sure only one physics thread is running at a time.
    @Volatile
    private var physicsThread: Thread? = null

    /**
     * Created only by handleLoginPacket and null before it, so every handler and tick step returns
     * early until login. A later login replaces the object, which drops the old effects,
     * attributes and motion state.
     */
    var player: LocalPlayer? = null
        private set

    // Tick rate in MS per tick, may change dynamically when the ticking state packet is received
    @Volatile
    var msPerTick = 1000.0 / 20.0
        private set

    // Count the number of ticks elapsed since the position was last sent
    private var ticksSinceLastPositionSent = 0

    // Called with the player before every physics tick
    var onPrePhysicsTick: ((LocalPlayer) -> Unit)? = null

    // When set, teleport acknowledgements are queued and sent at the start of the next physics
    // loop iteration instead of immediately.
    @Volatile
    var deferTeleportReply: Boolean = protocolVersion >= ProtocolVersions.V26_3

    /**
     * Set by handlePlayerPositionPacket on the first position after login or respawn, and cleared
     * by loopIteration on the physics thread, which then sends the player-loaded packet once on
     * protocols that have one.
     */
    @Volatile
    private var playerLoadedDue = false

    /**
     * Guards pendingTeleports. The network thread adds under it, and the physics thread removes
     * one element at a time under it but sends each reply outside it, so a slow send never blocks
     * the receiver.
     */
    private val pendingTeleportLock = Any()
    /**
     * Teleport acknowledgements and pongs in arrival order, so a pong received after a deferred
     * teleport is never sent before that teleport's acknowledgement.
     */
    private val pendingTeleports = ArrayDeque<PendingReply>()

    /**
     * Turning it off also zeroes the player's double-tap timer under the player's lock, so no
     * half-finished double tap stays pending.
     */
    var doubleTapCauseSprint = true
        set(value) {
            field = value
            if (!value)
                player?.withLock { this.sprintDoubleTapTriggerTime = 0 }
        }

    /**
     * When false, physicsTick discards the sneak input at the start of every tick before anything
     * reads it.
     */
    val isSneakReported get() = protocolVersion >= ProtocolVersions.V1_21_6

    /**
     * Replaces any stored effect of the same type, so a reapplied effect keeps only the newest
     * amplifier and end time. Duration is converted at a fixed 50 ms per tick whatever msPerTick
     * is; a negative duration means the effect never ends. Example: 200 ticks ends 10000 ms after
     * now. Names effectTypeOf cannot map, or a call before login, change nothing.
     */
    fun handleEntityEffect(effectName: String, amplifier: Int, durationTicks: Int) {
        val type = effectTypeOf(effectName) ?: return
        val p = player ?: return
        val end = if (durationTicks < 0) Instant.MAX else Instant.now().plusMillis(durationTicks * 50L)

        p.withLock { // Need holding the lock so as to not update effects during physics tick
            this.effects.removeAll { it.type == type }
            this.effects.add(EntityEffect(type, amplifier, end))
        }
    }

    /**
     * Removes every stored effect of that type; an unknown name or a missing player makes the call
     * do nothing.
     */
    fun handleRemoveEntityEffect(effectName: String) {
        val type = effectTypeOf(effectName) ?: return
        player?.withLock { // Need holding the lock so as to not update effects during physics tick
            this.effects.removeAll { it.type == type }
        }
    }

    /**
     * Maps wire operation codes 0, 1 and 2 to Add, MultiplyBase and MultiplyTotal, and drops any
     * modifier with another code rather than failing the whole packet. Example: [(0.1, 2), (0.5,
     * 7)] keeps one MultiplyTotal modifier of 0.1. Base and modifiers are then stored under the
     * player lock so a tick never reads a half-updated attribute.
     */
    fun handleAttribute(name: String, base: Double, modifiers: List<Pair<Double, Int>>) {
        val p = player ?: return
        val mods = modifiers.mapNotNull { (amount, op) ->
            val operation = when (op) {
                0 -> AttributeModifier.Operation.Add
                1 -> AttributeModifier.Operation.MultiplyBase
                2 -> AttributeModifier.Operation.MultiplyTotal
                else -> return@mapNotNull null
            }
            AttributeModifier(amount, operation)
        }
        p.withLock {
            this.setServerAttribute(name, base, mods)
        }
    }

    /**
     * Adds the knockback to the current speed rather than replacing it. A NaN or infinite
     * component rejects the whole packet, so the speed cannot become non-finite and spread into
     * position in later ticks.
     */
    fun handleExplosionKnockback(x: Double, y: Double, z: Double) {
        if (!x.isFinite() || !y.isFinite() || !z.isFinite()) {
            return
        }
        player?.withLock {
            this.speed = Vec3D(this.speed.x + x, this.speed.y + y, this.speed.z + z)
        }
    }

    /**
     * Drops the namespace and underscores and lowercases, then compares with the lowercased enum
     * names. Example: minecraft:slow_falling becomes slowfalling and matches SlowFalling. The two
     * jump ids are mapped by hand because neither equals jumpboost after this treatment. Returns
     * null for anything else.
     */
    private fun effectTypeOf(name: String): EntityEffectType? {
        val n = name.substringAfter(':').replace("_", "").lowercase()
        if (n == "jump" || n == "enhancedjump") return EntityEffectType.JumpBoost
        return EntityEffectType.values().firstOrNull { it.name.lowercase() == n }
    }

    /**
     * Returns true when the pong was queued and the caller must not send it. A pong is queued only
     * while a teleport or another pong is already waiting, so it keeps its place behind them; with
     * deferral off or an empty queue, false tells the caller to reply at once.
     */
    fun queuePongIfNeeded(id: Int): Boolean {
        if (!deferTeleportReply) {
            return false
        }
        synchronized(pendingTeleportLock) {
            if (pendingTeleports.isNotEmpty()) {
                pendingTeleports.addLast(PendingPong(id))
                return true
            }
            return false
        }
    }

    /**
     * The new thread is stored in physicsThread before it starts, so the loop's identity check
     * passes from its first iteration. After stopPhysics a new call starts a fresh thread, and any
     * older loop still running sees it is no longer physicsThread and leaves.
     */
    fun startPhysics() {
        if (shouldRun.get()) return

        shouldRun.set(true)
        val thread = Thread(this::physicsLoop, "Physics-Thread").apply { isDaemon = true }
        physicsThread = thread
        thread.start()
    }

    /**
     * Queued acknowledgements and pongs are discarded, not sent. The thread is not interrupted; it
     * leaves the loop the next time it checks shouldRun or physicsThread, after finishing any
     * iteration in progress.
     */
    fun stopPhysics() {
        shouldRun.set(false)
        // Use the same lock as the receiver thread so that a teleport being queued cannot race with
        // the queue being cleared.
        synchronized(pendingTeleportLock) {
            pendingTeleports.clear()
        }
        // Clearing the reference makes any running physics loop exit.
        physicsThread = null
    }

    /**
     * Builds a fresh LocalPlayer with only the entity id set. Nothing else here is reset, so
     * queued replies, msPerTick and the position resend counter carry over.
     */
    fun handleLoginPacket(entityId: Int) {
        player = LocalPlayer().apply { this.entityId = entityId }
    }

    /**
     * Drops queued teleport acknowledgements but keeps pongs, which still need an answer. Motion,
     * contact, fluid, pose flags and effects are reset under the lock; clearing positioned pauses
     * physics until the next position packet, which also schedules the player-loaded packet again.
     * Resetting lastSentInputs makes the next tick resend the input packet unless the inputs equal
     * the default.
     */
    fun handleRespawn() {
        synchronized(pendingTeleportLock) {
            pendingTeleports.removeIf { it is PendingTeleport }
        }

        val p = player ?: return
        p.withLock {
            this.positioned = false
            this.speed = Vec3D(0.0, 0.0, 0.0)
            this.onGround = false
            this.previousOnGround = false
            this.horizontalCollision = false
            this.previousHorizontalCollision = false
            this.onClimbable = false
            this.inWater = false
            this.underWater = false
            this.inLava = false
            this.jumpDelay = 0
            this.stuckSpeedMultiplier = Vec3D(0.0, 0.0, 0.0)
            this.supportingBlockPos = null
            this.onGroundWithoutSupportingBlock = false
            this.setDataSharedFlagsId(FallFlying, false)
            this.setDataSharedFlagsId(Sprinting, false)
            this.setDataSharedFlagsId(Swimming, false)
            this.effects.clear()
            this.lastSentInputs = SentPlayerInput()
        }
        // Restarts the 20-tick interval after which sendPosition resends the position even without
        // movement.
        ticksSinceLastPositionSent = 0
    }

    /**
     * Each element in relativesIn makes that component relative, so the packet value is added to
     * the current one instead of replacing it. Does nothing before login. The whole update runs
     * under the player lock, so a physics tick sees either the old or the new position, never a
     * mix.
     */
    fun handlePlayerPositionPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, relativesIn: List<WrappedPositionElement>, teleportIdValue: Int?, deltaMovement: Vec3D? = null, rotateDelta: Boolean = false) {
        val p = player ?: return
        fun List<WrappedPositionElement>.has(element: WrappedPositionElement) = this.contains(element)

        // Normalize the relative flags before applying them
        val relatives = relativesIn.map { it.normalized() }

        p.withLock {
            // Older protocols: an absolute axis also zeroes the speed on that axis, while a
            // relative axis keeps it. Example: relatives [X], x 1.5 from x 10 gives 11.5 with
            // speed.x unchanged. Previous position and rotation are then set to the new values, so
            // the next sendPosition does not report the teleport as player movement or rotation.
            if (protocolVersion < ProtocolVersions.V1_21_2) {
                if (relatives.has(WrappedPositionElement.X)) {
                    this.position.x += x
                } else {
                    this.position.x = x
                    this.speed.x = 0.0
                }
                if (relatives.has(WrappedPositionElement.Y)) {
                    this.position.y += y
                } else {
                    this.position.y = y
                    this.speed.y = 0.0
                }
                if (relatives.has(WrappedPositionElement.Z)) {
                    this.position.z += z
                } else {
                    this.position.z = z
                    this.speed.z = 0.0
                }
                this.yaw = if (relatives.has(WrappedPositionElement.YAW)) this.yaw + yaw else yaw
                this.pitch = if (relatives.has(WrappedPositionElement.PITCH)) this.pitch + pitch else pitch

                this.previousPosition = this.position.copy()
                this.previousYaw = this.yaw
                this.previousPitch = this.pitch
            } else {
                // Newer protocols: speed is only changed through deltaMovement. The previous
                // position and rotation get the same relative offsets or absolute values as the
                // current ones, so a relative teleport keeps the difference between them and
                // movement not yet reported is still sent.
                this.position.x = if (relatives.has(WrappedPositionElement.X)) this.position.x + x else x
                this.position.y = if (relatives.has(WrappedPositionElement.Y)) this.position.y + y else y
                this.position.z = if (relatives.has(WrappedPositionElement.Z)) this.position.z + z else z

                val newYaw = if (relatives.has(WrappedPositionElement.YAW)) this.yaw + yaw else yaw
                val newPitch = if (relatives.has(WrappedPositionElement.PITCH)) this.pitch + pitch else pitch
                var currentSpeed = this.speed.copy()

                // Rotates the current speed by the difference between the old and new angles,
                // first about the X axis by the pitch change, then about the Y axis by the yaw
                // change, with sines and cosines rounded to Float. Example: turning from yaw 0 to
                // yaw 90 gives deltaYaw -90 and maps a speed of (1, 0, 0) to about (0, 0, 1).
                if (rotateDelta || relatives.has(WrappedPositionElement.ROTATE_DELTA)) {
                    val deltaYaw = this.yaw - newYaw
                    val deltaPitch = this.pitch - newPitch
                    val cosDeltaPitch = cos((deltaPitch * DEG_TO_RAD).toDouble()).toFloat().toDouble()
                    val sinDeltaPitch = sin((deltaPitch * DEG_TO_RAD).toDouble()).toFloat().toDouble()
                    currentSpeed = Vec3D(currentSpeed.x, currentSpeed.y * cosDeltaPitch + currentSpeed.z * sinDeltaPitch, currentSpeed.z * cosDeltaPitch - currentSpeed.y * sinDeltaPitch)
                    val cosDeltaYaw = cos((deltaYaw * DEG_TO_RAD).toDouble()).toFloat().toDouble()
                    val sinDeltaYaw = sin((deltaYaw * DEG_TO_RAD).toDouble()).toFloat().toDouble()
                    currentSpeed = Vec3D(currentSpeed.x * cosDeltaYaw + currentSpeed.z * sinDeltaYaw, currentSpeed.y, currentSpeed.z * cosDeltaYaw - currentSpeed.x * sinDeltaYaw)
                }

                this.yaw = newYaw
                this.pitch = newPitch

                // When deltaMovement is given, each DELTA flag adds its component to the possibly
                // rotated speed, and a missing flag replaces that component with the packet value.
                if (deltaMovement != null) {
                    this.speed.x = if (relatives.has(WrappedPositionElement.DELTA_X)) currentSpeed.x + deltaMovement.x else deltaMovement.x
                    this.speed.y = if (relatives.has(WrappedPositionElement.DELTA_Y)) currentSpeed.y + deltaMovement.y else deltaMovement.y
                    this.speed.z = if (relatives.has(WrappedPositionElement.DELTA_Z)) currentSpeed.z + deltaMovement.z else deltaMovement.z
                }

                this.previousPosition.x = if (relatives.has(WrappedPositionElement.X)) this.previousPosition.x + x else x
                this.previousPosition.y = if (relatives.has(WrappedPositionElement.Y)) this.previousPosition.y + y else y
                this.previousPosition.z = if (relatives.has(WrappedPositionElement.Z)) this.previousPosition.z + z else z

                this.previousYaw = if (relatives.has(WrappedPositionElement.YAW)) this.previousYaw + yaw else yaw
                this.previousPitch = if (relatives.has(WrappedPositionElement.PITCH)) this.previousPitch + pitch else pitch
            }

            this.updateVectors()

            // Only the first position after login or respawn schedules the player-loaded packet;
            // later teleports leave it alone.
            if (!this.positioned) {
                playerLoadedDue = true
            }
            this.positioned = true

            // Runs after the new position is in place and inside the lock, so the acknowledgement
            // carries the teleported coordinates.
            if (teleportIdValue != null) {
                onTeleportApplied(teleportIdValue, this)
            }
        }
    }

    /**
     * Either replies at once with the current position, or snapshots position and rotation into a
     * PendingTeleport so the deferred reply reports where this teleport put the player even if
     * physics moves it before the queue is drained. Removing older PendingTeleport entries leaves
     * pongs in place and in order.
     */
    private fun onTeleportApplied(id: Int, p: LocalPlayer) {
        if (!deferTeleportReply) {
            sendTeleportResponse(id)
            return
        }
        val teleport = PendingTeleport(
            id = id,
            x = p.position.x,
            y = p.position.y,
            z = p.position.z,
            yaw = p.yaw,
            pitch = p.pitch,
        )
        synchronized(pendingTeleportLock) {
            // On newer protocols only the last queued teleport is acknowledged
            if (protocolVersion >= ProtocolVersions.V26_3) {
                pendingTeleports.removeIf { it is PendingTeleport }
            }
            pendingTeleports.addLast(teleport)
        }
    }

    /** Sends the queued teleport acknowledgements and pongs in the order they were queued. */
    internal fun drainPendingTeleports() {
        // Takes one reply per lock acquisition and sends it outside the lock, stopping when
        // pollFirst returns null on an empty queue. Replies added while draining are sent in the
        // same call, behind the ones already taken.
        while (true) {
            when (val reply = synchronized(pendingTeleportLock) { pendingTeleports.pollFirst() } ?: break) {
                is PendingTeleport -> networkManager.sendAcceptTeleportationAndMove(
                    reply.x,
                    reply.y,
                    reply.z,
                    reply.yaw,
                    reply.pitch,
                    reply.id,
                )
                is PendingPong -> networkManager.sendPong(reply.id)
            }
        }
    }

    // Ignored for protocol 764 and earlier
    fun handleTickingStatePacket(tickRate: Float, isFrozen: Boolean) {
        if (protocolVersion <= ProtocolVersions.V1_20_2) return
        // A frozen server keeps the normal 50 ms period, and max keeps the period at 50 ms or
        // more. Example: a tick rate of 10 gives 100 ms, while 40 gives 25, which max raises to
        // 50.
        msPerTick = if (isFrozen) 50.0 else max(50.0, 1000.0 / tickRate)
    }

    // Ignored for protocol 767 and earlier
    fun handlePlayerRotationPacket(yaw: Float, pitch: Float, relativeY : Int = 0, relativeX : Int = 0) {
        if (protocolVersion <= ProtocolVersions.V1_21) return

        val p = player ?: return

        p.withLock {
            // Before V1_21_9 the packet values are absolute. From it, relativeY and relativeX
            // multiply the current yaw and pitch before the packet value is added, so 1 makes the
            // value relative and 0 absolute. Example: yaw 30, packet yaw 10 and relativeY 1 give
            // 40. Previous rotation is synced so sendPosition does not echo this back as a player
            // rotation.
            if (protocolVersion < ProtocolVersions.V1_21_9) {
                this.yaw = yaw
                this.pitch = pitch
            } else {
                this.yaw = this.yaw * relativeY + yaw
                this.pitch = this.pitch * relativeX + pitch
            }
            this.previousYaw = this.yaw
            this.previousPitch = this.pitch
        }
    }

    /**
     * Runs until stopPhysics clears shouldRun or another thread becomes physicsThread. Ticks
     * follow absolute deadlines, so the time an iteration takes does not add to the spacing
     * between ticks.
     */
    private fun physicsLoop() {
        val me = Thread.currentThread()
        // Starting the deadline at the current time makes the first iteration run without waiting.
        var deadline = System.nanoTime()
        while (shouldRun.get() && physicsThread === me) {
            try {
                loopIteration()
            } catch (e: Exception) {
                // An exception thrown by the physics tick must not kill the physics thread.
                e.printStackTrace()
            }
            // Absolute-deadline schedule: `deadline` advances by one tick period every iteration.
            val period = (msPerTick * 1_000_000).toLong()
            // The period is read after every iteration, so a new tick rate applies from the next
            // wait. Example: msPerTick 50 gives 50,000,000 ns.
            deadline += period
            val now = System.nanoTime()
            // If the thread fell behind, restart the schedule from now instead of ticking as fast as possible.
            if (deadline - now <= 0) {
                // Example: with a 50 ms period and an iteration that overran by 20 ms, the next
                // tick is set a full 50 ms from now instead of running at once to catch up.
                deadline = now + period
            }
            // parkNanos may return early or spuriously, so it is repeated until the deadline
            // passes; the shouldRun check lets a stop end the wait without sleeping out the
            // remaining periods.
            while (shouldRun.get()) {
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0) break
                LockSupport.parkNanos(remaining)
            }
        }
    }

    /**
     * Does nothing outside the play state, so queued replies wait until play resumes. Order
     * matters here: queued teleport acknowledgements and pongs go out first, then the
     * player-loaded packet, then this tick's movement packets, then the end-of-tick packet.
     */
    internal fun loopIteration() {
        if (networkManager.isInPlayState()) {
            drainPendingTeleports()

            // Cleared before sending, and the packet is sent only on V1_21_4 and later, so on
            // older protocols the flag is simply consumed.
            if (playerLoadedDue) {
                playerLoadedDue = false
                if (protocolVersion >= ProtocolVersions.V1_21_4)
                    networkManager.sendPlayerLoaded()
            }

            // Skip if the player has not been positioned yet
            val p = player
            // A NaN height also skips the tick, but the end-of-tick packet below is still sent
            // once a player exists.
            if (p != null && p.positioned && !p.position.y.isNaN()) {
                // The pre-tick hook runs under the same lock as physicsTick, so inputs it sets
                // cannot interleave with network handlers before physicsTick reads them.
                p.withLock {
                    onPrePhysicsTick?.invoke(this)
                    physicsTick()
                }
            }

            // Newer protocols expect an end of tick packet after every client tick
            if (p != null && protocolVersion > ProtocolVersions.V1_21) {
                networkManager.sendClientTickEnd()
            }
        }
    }

    /**
     * Runs one tick directly, without the play-state check, reply draining, the positioned check
     * or the end-of-tick packet.
     */
    internal fun tickOnce() {
        val p = player ?: return
        p.withLock {
            onPrePhysicsTick?.invoke(this)
            physicsTick()
        }
    }

    /**
     * Reports the player's current position with the teleport id; called under the player lock
     * right after the teleport is applied.
     */
    private fun sendTeleportResponse(id: Int) {
        val p = player ?: return
        networkManager.sendAcceptTeleportationAndMove(p.position.x, p.position.y, p.position.z, p.yaw, p.pitch, id)
    }

    /**
     * Perform one physics tick step and send the corresponding serverbound packets.
     */
    private fun physicsTick() {
        // The order of steps matters: fluid state feeds swimming, crouching scales the axes before
        // jumping and movement read them, and sendPosition reports the inputs before resetInputs
        // clears them.
        val p = player ?: return
        if (p.getDataSharedFlagsId(FallFlying)) {
            checkRocketBoost()
        }
        if (!isSneakReported) {
            p.inputs.sneak = false
        }

        // In an unloaded block column no movement is simulated: the position is still reported and
        // the inputs reset, as at the end of a normal tick.
        val blockPos = BlockPos(
            floor(p.position.x).toInt(),
            floor(p.position.y).toInt(),
            floor(p.position.z).toInt(),
        )
        if (!world.isLoaded(blockPos)) {
            sendPosition()
            p.resetInputs()
            return
        }

        // Update physics
        if (p.gameMode == GameType.Spectator) {
            p.onGround = false
        }

        // Old protocols use one pass with fixed shrunk boxes; newer ones call fluidPhysics once
        // per fluid, and each call clears and sets only its own flags.
        if (protocolVersion <= ProtocolVersions.V1_12_2) {
            legacyFluidPhysics()
        } else {
            // Water physics is calculated before lava physics
            fluidPhysics(true)
            fluidPhysics(false)
        }

        // Reads the water flags computed just above, so it must follow the fluid passes.
        updateSwimming()
        // This timer, flyJumpTriggerTime and jumpDelay are counted down once per tick and clamped
        // at zero.
        p.sprintDoubleTapTriggerTime = (p.sprintDoubleTapTriggerTime - 1).coerceAtLeast(0)

        // inputsToFly must run before the vertical flight push below because it may turn flying on
        // or off this tick.
        inputsToCrouch()
        inputsToSprint()
        // Try to fly, which updates the isFlying variable, used in applyInputs
        inputsToFly()

        // Sneaking in water sinks the player by 0.04 per tick, added before movement.
        if (p.inWater && p.inputs.sneak && !p.flying) {
            p.speed.y -= 0.04f
        }

        // Jump and sneak cancel each other; jump alone adds three times flyingSpeed upward.
        // Example: flyingSpeed 0.05 adds 0.15.
        if (p.flying) {
            val verticalInput = (if (p.inputs.jump) 1 else 0) - (if(p.inputs.sneak) 1 else 0)
            p.speed.y += verticalInput * p.flyingSpeed * 3f
        }

        p.flyJumpTriggerTime = (p.flyJumpTriggerTime - 1).coerceAtLeast(0)

        // Recorded before the axes are damped, so next tick's edge checks in inputsToFly and
        // inputsToCrouch compare against this tick's inputs.
        p.previousForward = p.inputs.forwardAxis
        p.previousJump = p.inputs.jump
        p.previousSneak = p.inputs.sneak

        p.jumpDelay =  (p.jumpDelay - 1).coerceAtLeast(0)

        // Small speeds are snapped to zero before inputs are applied. Old protocols use 0.005 per
        // axis; from V1_21_5 the squared horizontal speed is compared with 9e-06, a length of
        // 0.003, and y separately; the rest use 0.003 per axis. Example: (0.002, 0, 0.0025) has
        // squared length 1.025e-05 and is kept by the V1_21_5 rule, while the per-axis rule zeroes
        // both.
        if (protocolVersion < ProtocolVersions.V1_9) {
            if (abs(p.speed.x) < 0.005) p.speed.x = 0.0
            if (abs(p.speed.y) < 0.005) p.speed.y = 0.0
            if (abs(p.speed.z) < 0.005) p.speed.z = 0.0
        } else if (protocolVersion >= ProtocolVersions.V1_21_5) {
            if (p.speed.x * p.speed.x + p.speed.z * p.speed.z < 9e-06) {
                p.speed.x = 0.0
                p.speed.z = 0.0
            }
            if (abs(p.speed.y) < NEGLIGIBLE_SPEED) p.speed.y = 0.0
        } else {
            if (abs(p.speed.x) < NEGLIGIBLE_SPEED) p.speed.x = 0.0
            if (abs(p.speed.y) < NEGLIGIBLE_SPEED) p.speed.y = 0.0
            if (abs(p.speed.z) < NEGLIGIBLE_SPEED) p.speed.z = 0.0
        }

        // Apply inputs to speed
        inputsToJump()
        // Scales the move axes by 0.98 after inputsToJump; inputsToCrouch may already have scaled
        // them this tick.
        p.inputs.forwardAxis *= 0.98f
        p.inputs.leftAxis *= 0.98f
        // While swimming, vertical speed eases toward the y of the look direction, faster when
        // looking steeply down. Example: lookY -0.5 and speed.y 0 give -0.0425. Looking up only
        // pulls upward while jump is held or fluid fills the block at about head height.
        if (isSwimmingAndNotFlying) {
            val lookY = p.frontVector.y
            var swimVertically = lookY <= 0.0 || p.inputs.jump
            if (!swimVertically) {
                // Keep swimming towards the surface while there is fluid above the head
                val aboveBlockPos = BlockPos(
                    floor(p.position.x).toInt(),
                    floor(p.position.y + 1.0 - 0.1).toInt(),
                    floor(p.position.z).toInt(),
                )
                val aboveBlock = world.getBlock(aboveBlockPos)
                swimVertically = aboveBlock?.isFluid() ?: false
            }
            if (swimVertically) {
                val factor = if (lookY < -0.2) 0.085 else 0.06
                p.speed.y += (lookY - p.speed.y) * factor
            }
        }

        // Flying discards the vertical change made during movement and keeps 0.6 of the speed from
        // before it.
        val initVelY = p.speed.y
        movePlayer()

        if (p.flying) {
            p.speed.y = initVelY * 0.6
            p.setDataSharedFlagsId(FallFlying, false)
        }
        // Recomputed after moving, so the next tick's fly and jump checks see the block at the new
        // position.
        p.onClimbable = isInClimbable()

        // Stop flying if on ground
        if (p.onGround && p.flying && p.gameMode != GameType.Spectator) {
            p.flying = false
            onUpdateAbilities()
        }

        // Horizontal position is clamped to plus or minus 2.9999999E7 after every move; y is not
        // clamped.
        p.position.x = p.position.x.coerceIn(-2.9999999E7, 2.9999999E7)
        p.position.z = p.position.z.coerceIn(-2.9999999E7, 2.9999999E7)

        // The pose is updated after moving, so the colliders it tests are at the new position.
        if (protocolVersion > ProtocolVersions.V1_13_2) {
            updatePlayerPose()
        }

        // Sent before resetInputs because the input packet is built from this tick's inputs.
        sendPosition()

        p.resetInputs()
    }

    /**
     * Scans every block overlapping the collider shrunk by 0.001, sets the flags for one fluid and
     * averages the flow of the matching blocks into a push added to speed. A block counts when its
     * surface reaches the bottom of the box, and underWater needs the surface at eye height.
     * Flying players get the flags but no push.
     */
    private fun fluidPhysics(water: Boolean) {
        val p = player ?: return
        val aabb = p.getCollider().inflate(-1e-3)

        if (water) {
            p.inWater = false
            p.underWater = false
        } else {
            p.inLava = false
        }

        val minPos = aabb.min
        val maxPos = aabb.max
        val eyeHeight = p.position.y + p.eyeHeight
        var push = Vec3D(0.0, 0.0, 0.0)
        var fluidRelativeHeight = 0.0
        var numPush = 0
        for (x in floor(minPos.x).toInt()..floor(maxPos.x).toInt()) {
            for (y in floor(minPos.y).toInt()..floor(maxPos.y).toInt()) {
                for (z in floor(minPos.z).toInt()..floor(maxPos.z).toInt()) {
                    val blockPos = BlockPos(x, y, z)
                    val block = world.getBlock(blockPos)
                    // The two negated tests keep lava out of the water pass and water out of the
                    // lava pass; a block of the same fluid directly above makes the block full
                    // height.
                    if (block != null && block.isFluid() && (!block.isLava() || !water) && (!block.isWater() || water)) {
                        // A fluid block with the same fluid directly above is full height
                        val blockAbove = world.getBlock(blockPos.plus(BlockPos(0, 1, 0)))
                        val fluidHeight = if (blockAbove != null
                            && (blockAbove.isLava() && block.isLava() || blockAbove.isWater() && block.isWater())) 1.0
                        else block.getFluidHeight()
                        if (fluidHeight + y >= minPos.y) {
                            if (water) {
                                p.inWater = true
                                if (fluidHeight + y >= eyeHeight) {
                                    p.underWater = true
                                }
                            } else
                                p.inLava = true
                            // The deepest submersion seen so far in the scan; while it is below
                            // 0.4, each flow is scaled by it. Example: a depth of 0.25 scales a
                            // flow to a quarter.
                            fluidRelativeHeight = max(y + fluidHeight - minPos.y, fluidRelativeHeight)
                            if (!p.flying) {
                                var currentPush = world.getFluidFlow(blockPos)
                                if (fluidRelativeHeight < 0.4) {
                                    currentPush = currentPush.scaled(fluidRelativeHeight)
                                }
                                push = push.added(currentPush)
                                numPush += 1
                            }
                        }
                    }
                }
            }
        }
        // Example: flows (1, 0, 0) and (0, 0, 1) average to (0.5, 0, 0.5), which in water scales
        // to (0.007, 0, 0.007), a length of about 0.0099, above the 0.0045 floor below, so it is
        // added unchanged.
        if (push.sqrNorm() > 0) {
            if (numPush > 0) {
                push = push.scaled(1.0/numPush)
            }

            // Lava pushes harder in an ultrawarm dimension than elsewhere.
            val pushMultiplier = if (water) {
                0.014
            } else if (world.isInUltrawarmDimension()) {
                0.007
            } else {
                0.0023333333333333335
            }
            push = push.scaled(pushMultiplier)
            val pushNorm = sqrt(push.sqrNorm())
            val stepForce = 0.003
            // When the player is nearly still and the push is weak, the push is stretched to a
            // length of 0.0045 so a slow current still moves the player.
            if (abs(p.speed.x) < stepForce && abs(p.speed.z) < stepForce && pushNorm < stepForce * 1.5) {
                push = push.scaled(1.0/pushNorm).scaled(stepForce * 1.5)
            }
            p.speed = p.speed.added(push)
        }
    }

    /**
     * Water uses the collider shrunk by 0.401 vertically, lava the collider shrunk by 0.1
     * horizontally and 0.4 vertically. The flows of all contributing water blocks are summed and
     * scaled to length 0.014, so any number of blocks pushes with the same strength. underWater is
     * set to false here.
     */
    private fun legacyFluidPhysics() {
        val p = player ?: return
        val box = p.getCollider()
        val waterBox = box.copy().inflate(-0.001,-0.401,-0.001)
        val lavaBox = box.copy().inflate(-0.1,-0.4,-0.1)

        var acceleration = Vec3D(0.0, 0.0, 0.0)
        var inWater = false
        for (y in floor(waterBox.minY).toInt()..floor(waterBox.maxY).toInt()) {
            for (z in floor(waterBox.minZ).toInt()..floor(waterBox.maxZ).toInt()) {
                for (x in floor(waterBox.minX).toInt()..floor(waterBox.maxX).toInt()) {
                    val pos = BlockPos(x, y, z)
                    val block = world.getBlock(pos)
                    if (block != null) {
                        // A water block counts when the ceiling of the box top is at or above the
                        // block's surface.
                        if (block.isWater() && ceil(waterBox.maxY) >= y + block.getFluidHeight()) {
                            inWater = true
                            acceleration = acceleration.added(world.getFluidFlow(pos))
                        }
                    }
                }
            }
        }
        // A zero sum, for example no flowing water, adds nothing; this also avoids dividing by
        // zero.
        val len = sqrt(acceleration.sqrNorm())
        if (len > 0) {
            val mult = 0.014 / len
            p.speed = p.speed.added(acceleration.scaled(mult))
        }
        p.inWater = inWater
        p.underWater = false

        var inLava = false
        // Stops at the first lava block found, since one is enough to set the flag.
        lavaLoop@for (y in floor(lavaBox.minY).toInt()..floor(lavaBox.maxY).toInt()) {
            for (z in floor(lavaBox.minZ).toInt()..floor(lavaBox.maxZ).toInt()) {
                for (x in floor(lavaBox.minX).toInt()..floor(lavaBox.maxX).toInt()) {
                    val pos = BlockPos(x, y, z)
                    val block = world.getBlock(pos)
                    if (block != null) {
                        if(block.isLava()) {
                            inLava = true
                            // Break out of all three loops
                            break@lavaLoop
                        }
                    }
                }
            }
        }

        p.inLava = inLava
    }

    /** Update the swimming flag from the flying, sprinting and water state. */
    private fun updateSwimming() {
        // Flying ends swimming. Once swimming, sprinting while in water keeps it going; starting
        // to swim also needs the player under water with water in the feet block.
        val p = player ?: return
        if (p.flying) {
            p.setDataSharedFlagsId(Swimming, false)
        } else if (p.getDataSharedFlagsId(Swimming)) {
            p.setDataSharedFlagsId(Swimming, p.getDataSharedFlagsId(Sprinting) && p.inWater)
        } else {
            val blockPos = BlockPos(floor(p.position.x).toInt(), floor(p.position.y).toInt(), floor(p.position.z).toInt())
            val block = world.getBlock(blockPos)
            p.setDataSharedFlagsId(Swimming, p.getDataSharedFlagsId(Sprinting)
                        && p.underWater && block != null && block.isWater())
        }
    }

    /**
     * A null player counts as neither flying nor swimming, so this is false before login.
     */
    private val isSwimmingAndNotFlying get() = !(player?.flying ?: false) && (player?.gameMode != GameType.Spectator)
            && (player?.getDataSharedFlagsId(Swimming) ?: false)

    /** Whether the block at the player's feet is climbable. */
    private fun isInClimbable(): Boolean {
        // Only the block containing the feet is checked; spectators never climb.
        val p = player ?: return false
        if (p.gameMode == GameType.Spectator) return false
        val feetPos = BlockPos(
            floor(p.position.x).toInt(),
            floor(p.position.y).toInt(),
            floor(p.position.z).toInt(),
        )
        val feetBlock = world.getBlock(feetPos)
        if (feetBlock != null) return feetBlock.isClimbable()
        else return false
    }

    private fun checkRocketBoost() {
        player ?: return
        // TODO(alneto): implement minecraft checkRocketBoost
    }

    /**
     * Sends the abilities packet after flying is toggled. Protocols before V1_16_5 also carry the
     * flying and walking speeds; newer ones get null for both.
     */
    private fun onUpdateAbilities() {
        val p = player ?: return

        p.updateAbilitiesFlags()
        networkManager.sendPlayerAbilities(
            p.abilitiesFlags,
            if (protocolVersion < ProtocolVersions.V1_16_5) p.flyingSpeed else null,
            if (protocolVersion < ProtocolVersions.V1_16_5) p.walkingSpeed else null
        )
    }

    /** Update the player's pose from its state and the space available around it. */
    private fun updatePlayerPose() {
        // If even the swimming collider does not fit, the pose is left as it is. Otherwise the
        // wanted pose is chosen by priority (gliding, sleeping, swimming, spin attack, crouching,
        // standing); if its collider is blocked, crouching is tried and then swimming is forced.
        val p = player ?: return
        if (!world.isFree(p.getCollider(Pose.Swimming).inflate(-COLLISION_EPSILON), false)) return
        var pose = if (p.getDataSharedFlagsId(FallFlying))
            Pose.FallFlying
        else if (p.sleepingPosId != null)
            Pose.Sleeping
        else if (isSwimmingAndNotFlying) {
            Pose.Swimming
        } else if (p.dataLivingEntityFlags and 0x4 != 0) {
            // Spin attack
            Pose.SpinAttack
        } else if (p.inputs.sneak && !p.flying) {
            Pose.Crouching
        } else {
            Pose.Standing
        }
        // Spectators keep the wanted pose whether or not it fits.
        if (p.gameMode == GameType.Spectator) {
            // Can not change pose in spectator
        } else if (world.isFree(p.getCollider(pose).inflate(-COLLISION_EPSILON), false)) {
            // The pose fits
        } else if (world.isFree(p.getCollider(Pose.Crouching).inflate(-COLLISION_EPSILON), false)) {
            pose = Pose.Crouching
        } else {
            // Force swimming/crawling
            pose = Pose.Swimming
        }
        p.dataPose = pose
    }

    /** Control player crouching and the resulting slowdown of the inputs. */
    private fun inputsToCrouch() {
        // From V1_14 on, the player crouches when not swimming, the crouching collider fits, and
        // either sneak was held last tick or standing does not fit. Older protocols use last
        // tick's sneak alone.
        val p = player ?: return
        // Also crouch when only the crouching pose fits
        if (protocolVersion > ProtocolVersions.V1_13_2) {
            p.crouching = !isSwimmingAndNotFlying
                    && world.isFree(p.getCollider(Pose.Crouching).inflate(-COLLISION_EPSILON), false)
                    && (p.previousSneak || !world
                .isFree(p.getCollider(Pose.Standing).inflate(-COLLISION_EPSILON), false))
        } else {
            p.crouching = !isSwimmingAndNotFlying
                    && p.previousSneak
        }

        // From V1_14, crawling outside water also counts as moving slowly, which scales the axes
        // like crouching.
        val isMovingSlowly = if (protocolVersion > ProtocolVersions.V1_13_2) p.crouching || (p.dataPose == Pose.Swimming && !p.inWater) else p.crouching

        // From V1_21_2, gliding, active blindness or moving slowly turns sprinting off.
        if (protocolVersion > ProtocolVersions.V1_21_2) {
            val hasBlindness = p.effects.any { it.type == EntityEffectType.Blindness && it.end.isAfter(Instant.now()) }
            if (p.getDataSharedFlagsId(FallFlying) || hasBlindness || isMovingSlowly) {
                setSprinting(false)
            }
        }

        if (isMovingSlowly) {
            // Fixed 0.3 before V1_19; up to V1_21 swift sneak on the leg armour adds 0.15 per
            // level, capped at 1; newer protocols use the sneaking speed attribute. Example: level
            // 3 gives 0.3 + 0.45 = 0.75.
            val sneakCoefficient: Float = if (protocolVersion < ProtocolVersions.V1_19) {
                SNEAK_SPEED_LEGACY
            } else if (protocolVersion < ProtocolVersions.V1_21) {
                val item = inventoryManager.getLegsArmorSlot()
                var coeff = SNEAK_SPEED_LEGACY
                if (item != null && !item.isEmpty()) {
                    coeff += item.getEnchantmentLevel("minecraft:swift_sneak") * 0.15f
                }
                coeff.coerceIn(0f, 1f)
            } else {
                p.attributePlayerSneakingSpeedValue.toFloat()
            }
            p.inputs.forwardAxis *= sneakCoefficient
            p.inputs.leftAxis *= sneakCoefficient
        }
    }

    private fun inputsToSprint() {
        // Turns sprinting off whenever it is set, and clears the double-tap timer and the sprint
        // input for this tick.
        val p = player ?: return
        if (p.getDataSharedFlagsId(Sprinting)) setSprinting(false)
        p.sprintDoubleTapTriggerTime = 0
        p.inputs.sprint = false
    }

    /**
     * The sprint modifier is removed by its key before it is set again, so repeated calls with
     * true do not stack it.
     */
    private fun setSprinting(sprinting: Boolean) {
        val p = player ?: return
        p.setDataSharedFlagsId(Sprinting, sprinting)
        p.removeAttributeModifier(LocalPlayer.MOVEMENT_SPEED, LocalPlayer.SPEED_MODIFIER_SPRINTING_KEY)
        if (sprinting) {
            p.setAttributeModifier(LocalPlayer.MOVEMENT_SPEED, LocalPlayer.SPEED_MODIFIER_SPRINTING_KEY,
                AttributeModifier(0.3, AttributeModifier.Operation.MultiplyTotal)
            )
        }
    }

    /**
     * Spectators who may fly are forced into flight. Otherwise a new press of jump starts a 7-tick
     * window, counted down in physicsTick, and a second new press before it reaches zero toggles
     * flying, unless the player is swimming.
     */
    private fun inputsToFly() { // toggle fly
        val p = player ?: return
        var flyChanged = false
        if (p.mayFly) {
            if (p.gameMode == GameType.Spectator && !p.flying) {
                p.flying = true
                flyChanged = true
                onUpdateAbilities()
            } else if (!p.previousJump && p.inputs.jump) {
                if (p.flyJumpTriggerTime == 0) { // A second jump press within 7 ticks toggles flying
                    p.flyJumpTriggerTime = 7
                } else if (!isSwimmingAndNotFlying) { // toggle on/off
                    p.flying = !p.flying
                    flyChanged = true
                    onUpdateAbilities()
                    p.flyJumpTriggerTime = 0 // Cut the trigger when toggling fly
                }
            }
        }
        val hasLevitationEffect = p.effects.any { effect -> effect.type == EntityEffectType.Levitation && effect.end.isAfter(Instant.now()) }
        if (p.inputs.jump && !flyChanged && !p.previousJump && !p.flying
            && !p.onClimbable && !p.onGround && !p.inWater
            && !p.getDataSharedFlagsId(FallFlying)
            && !hasLevitationEffect) {
            val slot = inventoryManager.getChestArmorSlot()
            if (slot != null && !slot.isEmpty()) {
                // TODO: elytra detection is not implemented
                val isElytra: Boolean = false
                val hasEnoughDurability = true
            }
        }
    }

    /**
     * In water or lava, holding jump adds 0.04 per tick. On ground with no delay left, a jump sets
     * upward speed and a 10-tick delay; letting go of jump clears the delay. The first active Jump
     * Boost adds 0.1 per level: amplifier 1 gives 0.2, so the legacy jump is 0.42 + 0.2 = 0.62, or
     * 0.168 + 0.2 from honey.
     */
    private fun inputsToJump() {
        val p = player ?: return
        if (p.inputs.jump && !p.flying) {
            if (p.inLava || p.inWater) {
                p.speed.y += 0.04f
            } else if (p.onGround && p.jumpDelay.toInt() == 0) {
                var jumpBoost = 0f
                for (i in p.effects) {
                    if (i.type == EntityEffectType.JumpBoost && i.end.isAfter(Instant.now())) {
                        jumpBoost = 0.1f * (i.amplifier + 1)
                        break
                    }
                }

                var blockJumpFactor = 1f
                // Use the current block the player is inside, else the block below
                val feetPos = BlockPos(
                    floor(p.position.x).toInt(),
                    floor(p.position.y).toInt(),
                    floor(p.position.z).toInt(),
                )
                val feetBlock = world.getBlock(feetPos)
                if (feetBlock != null && feetBlock.isHoney()) {
                    blockJumpFactor = 0.4f
                } else {
                    val pos = getBlockBelowAffectingMovement()
                    val block = world.getBlock(pos)
                    if (block != null && block.isHoney())
                        blockJumpFactor = 0.4f
                }

                // Before V1_20_5 the jump strength is fixed. A sprint jump adds 0.2 along the
                // facing direction: at yaw 0, sin is 0 and cos is 1, so 0.2 goes to z.
                if (protocolVersion < ProtocolVersions.V1_20_5) {
                    p.speed.y = (DEFAULT_JUMP_STRENGTH * blockJumpFactor + jumpBoost).toDouble()
                    if (p.getDataSharedFlagsId(Sprinting)) {
                        val yaw = p.yaw * DEG_TO_RAD
                        p.speed.x -= sin(yaw.toDouble()).toFloat() * 0.2
                        p.speed.z += cos(yaw.toDouble()).toFloat() * 0.2
                    }
                } else {
                    val jumpPower = p.attributeJumpStrengthValue.toFloat() * blockJumpFactor + jumpBoost
                    // A jump power of 1.0E-5 or less, such as a zero strength attribute, skips the
                    // jump; the delay is still set.
                    if (jumpPower > 1.0E-5f) {
                        // From V1_21_2 a jump never lowers an upward speed the player already has.
                        p.speed.y = if (protocolVersion >= ProtocolVersions.V1_21_2)
                            max(
                                jumpPower.toDouble(),
                                p.speed.y
                            )
                        else
                            jumpPower.toDouble()
                        if (p.getDataSharedFlagsId(Sprinting)) {
                            val yaw = p.yaw * DEG_TO_RAD
                            p.speed.x -= sin(yaw.toDouble()).toFloat() * 0.2
                            p.speed.z += cos(yaw.toDouble()).toFloat() * 0.2
                        }
                    }
                }

                // Counted down in physicsTick before this check, so the next ground jump comes 10
                // ticks later at the earliest.
                p.jumpDelay = 10
            }
        } else {
            p.jumpDelay = 0
        }
    }

    /**
     * Apply the player user inputs to speed, normalize and scale it, apply yaw rotation.
     * @param multiplier strength of the inputs
     * */
    private fun applyInputs(
        multiplier: Float
    ) {
        // Ignores inputs with squared length below 1e-7, and normalises inputs longer than 1 so
        // diagonal keys are not faster. The scaled vector is then rotated by yaw into world axes.
        // Example: forward 1 at yaw 90 gives sin 1 and cos about 0, so x decreases by the
        // multiplier and z barely changes.
        val p = player ?: return
        // Input vector components, x = strafe (left/right) and z = forward/backward, at most length 1
        var input = Vec3D(p.inputs.leftAxis.toDouble(), 0.0, p.inputs.forwardAxis.toDouble())
        val sqrNorm = input.sqrNorm()
        if (sqrNorm < 1.0E-7) {
            return
        }
        // Normalize if needed
        if (sqrNorm > 1.0) {
            input = input.normalized()
        }
        input = input.scaled(multiplier.toDouble())
        val yaw = p.yaw * DEG_TO_RAD
        val sin = sin(yaw.toDouble()).toFloat()
        val cos = cos(yaw.toDouble()).toFloat()
        p.speed.x += input.x * cos - input.z * sin
        p.speed.y += input.y
        p.speed.z += input.x * sin + input.z * cos
    }


    /** Depending on the version, return the position of the block below the player that determines the friction. */
    private fun getBlockBelowAffectingMovement(): BlockPos {
        // Before V1_15 it is the block one below the feet block. From V1_20 the column of the
        // supporting block found on landing is used when known. Otherwise it is the block 0.500001
        // below the feet, so standing on a block's top surface picks that block: y 64.0 gives
        // floor(63.499999) = 63. Without a player it returns BlockPos.ZERO.
        val p = player ?: return BlockPos.ZERO
        if (protocolVersion < ProtocolVersions.V1_15) {
            return BlockPos(floor(p.position.x).toInt(), floor(p.position.y).toInt()-1, floor(p.position.z).toInt())
        } else if (protocolVersion >= ProtocolVersions.V1_20) {
            p.supportingBlockPos?.let {
                return BlockPos(it.x, floor(p.position.y - 0.500001).toInt(), it.z)
            }
        }

        return BlockPos(floor(p.position.x).toInt(), floor(p.position.y - 0.500001).toInt(), floor(p.position.z).toInt())
    }

    /**
     * Move the player according to the medium it is in (water, lava, elytra flight or ground/air).
     */
    private fun movePlayer() {
        // Gravity is chosen first. Slow falling applies only while not rising, and on
        // attribute-based protocols it can only lower gravity. Example: a gravity attribute of
        // 0.08 with slow falling while falling gives 0.01. Movement then dispatches in order
        // water, lava, gliding, generic; flying skips both fluid branches.
        val p = player ?: return
        val goingDown = p.speed.y <= 0
        val hasSlowFalling = if (protocolVersion > ProtocolVersions.V1_12_2)
            p.effects.any { effect -> effect.type == EntityEffectType.SlowFalling && effect.end.isAfter(Instant.now()) }
        else false
        val drag = if (protocolVersion < ProtocolVersions.V1_20_5) {
            if (goingDown && hasSlowFalling) SLOW_FALLING_GRAVITY else DEFAULT_GRAVITY
        } else {
            val gravity = p.attributeGravityValue
            if (goingDown && hasSlowFalling) min(SLOW_FALLING_GRAVITY, gravity) else gravity
        }
        if (p.inWater && !p.flying) {
            moveInWater(drag)
        } else if (p.inLava && !p.flying) {
            moveInLava(drag)
        } else if (p.getDataSharedFlagsId(FallFlying)) {
            moveWithElytra(drag)
        } else {
            moveGeneric(drag)
        }
    }

    /**
     * Sprinting lessens water drag. Depth strider or the water movement efficiency attribute
     * blends drag toward a constant and input strength toward the movement speed attribute, half
     * as strongly off ground. Example: efficiency 1 on ground gives drag 0.54600006 and the full
     * movement speed as input strength.
     */
    private fun moveInWater(drag: Double) {
        val p = player ?: return
        val initY = p.position.y

        var waterSlowDown = if (p.getDataSharedFlagsId(Sprinting)) 0.9f else 0.8f
        var inputsStrength = 0.02f
        val depthStriderEfficiency = if (protocolVersion < ProtocolVersions.V1_21) {
            val boots = inventoryManager.getFeetArmorSlot()
            val depthStriderLvl = boots?.getEnchantmentLevel("minecraft:depth_strider") ?: 0
            min(depthStriderLvl.toFloat(), 3f) / 3.0f
        } else {
            p.attributeWaterMovementEfficiencyValue.toFloat()
        }
        // The effect is halved while not on ground
        val depthStriderMult: Float = if (!p.onGround) depthStriderEfficiency * 0.5f else depthStriderEfficiency

        if (depthStriderMult > 0.0f) {
            waterSlowDown += (0.54600006f - waterSlowDown) * depthStriderMult
            inputsStrength += (p.attributeMovementSpeedValue.toFloat() - inputsStrength) * depthStriderMult
        }
        if (protocolVersion > ProtocolVersions.V1_12_2) {
            val hasDolphinsGrace = p.effects.any { effect -> effect.type == EntityEffectType.DolphinsGrace && effect.end.isAfter(Instant.now()) }
            if (hasDolphinsGrace) waterSlowDown = 0.96f
        }

        applyInputs(inputsStrength)
        applyMovement()

        // Pushing into a wall while on a climbable in water sets upward speed to 0.2 before drag
        // is applied.
        if (p.horizontalCollision && isInClimbable()) {
            p.speed.y = 0.2
        }
        p.speed.x = p.speed.x * waterSlowDown
        p.speed.y = p.speed.y * 0.8f
        p.speed.z = p.speed.z * waterSlowDown
        // Newer protocols use a sixteenth of gravity in water: 0.08 gives 0.005. Old ones use a
        // fixed 0.02 and apply it even while sprinting.
        val fallSpeed = if (protocolVersion <= ProtocolVersions.V1_12_2) 0.02 else drag / 16.0
        if (protocolVersion <= ProtocolVersions.V1_12_2) {
            p.speed.y -= fallSpeed
        } else {
            // Gravity is only applied while not sprinting
            if (!p.getDataSharedFlagsId(Sprinting)) {
                val bounceLogicNeedBottom = p.speed.y <= 0
                val bottomBound = drag / 16.0
                if (bounceLogicNeedBottom && abs(p.speed.y - 0.005) >= 0.003 && abs(p.speed.y - bottomBound) < 0.003) {
                    p.speed.y = -0.003
                } else {
                    p.speed.y -= fallSpeed
                }
            }
        }
        // Jump out of the water when pushing against a wall with free space above
        if (p.horizontalCollision
            && world.isFree(p.getCollider().inflate(-COLLISION_EPSILON).plus(p.speed).plus(Vec3D(0.0, 0.6F - p.position.y + initY, 0.0)), true)) {
            p.speed.y = 0.3f.toDouble()
        }
    }

    /**
     * Lava halves every speed component each tick after moving. Newer protocols use a quarter of
     * gravity, old ones a fixed 0.02; with gravity 0.08 both give 0.02. Pushing into a wall with
     * free space above lifts the player out.
     */
    private fun moveInLava(drag: Double) {
        val p = player ?: return
        val initY = p.position.y
        applyInputs(0.02f)
        applyMovement()
        p.speed = p.speed.scaled(0.5)
        val fallSpeed = if (protocolVersion <= ProtocolVersions.V1_12_2) 0.02 else drag / 4.0
        p.speed.y -= fallSpeed
        if (p.horizontalCollision
            && world.isFree(p.getCollider().inflate(-COLLISION_EPSILON).plus(p.speed).plus(Vec3D(0.0, 0.6F - p.position.y + initY, 0.0)), true)) {
            p.speed.y = 0.3f.toDouble()
        }
    }

    /**
     * Gravity is reduced by 0.75 times cos squared of pitch: at pitch 0 with gravity 0.08 the
     * vertical change is -0.02. Falling speed is turned into forward speed, negative pitch turns
     * horizontal speed into lift, and horizontal velocity is pulled 10 % per tick toward the look
     * direction. The guards on cosPitchFromLength skip division when looking straight up or down.
     * Landing ends gliding.
     */
    private fun moveWithElytra(drag: Double) {
        val p = player ?: return
        val cosPitchFromLength = sqrt(p.frontVector.x * p.frontVector.x + p.frontVector.z * p.frontVector.z)
        val cosPitch = cos(p.pitch.toDouble() * DEG_TO_RAD)
        val cosPitchSqr = cosPitch * cosPitch
        val horizontalSpeed = sqrt(p.speed.x * p.speed.x + p.speed.z * p.speed.z)
        p.speed.y += drag * (-1.0 + 0.75 * cosPitchSqr)
        if (p.speed.y < 0.0 && cosPitchFromLength > 0.0) {
            val deltaSpeed = -p.speed.y * 0.1 * cosPitchSqr
            p.speed.x += p.frontVector.x * deltaSpeed / cosPitchFromLength
            p.speed.y += deltaSpeed
            p.speed.z += p.frontVector.z * deltaSpeed / cosPitchFromLength
        }
        if (p.pitch < 0.0 && cosPitchFromLength > 0.0) {
            val deltaSpeed = horizontalSpeed * p.frontVector.y * 0.04
            p.speed.x -= p.frontVector.x * deltaSpeed / cosPitchFromLength
            p.speed.y += deltaSpeed * 3.2
            p.speed.z -= p.frontVector.z * deltaSpeed / cosPitchFromLength
        }
        if (cosPitchFromLength > 0.0) {
            p.speed.x += (p.frontVector.x / cosPitchFromLength * horizontalSpeed - p.speed.x) * 0.1
            p.speed.z += (p.frontVector.z / cosPitchFromLength * horizontalSpeed - p.speed.z) * 0.1
        }
        // Air resistance of 0.99 horizontally and 0.98 vertically, rounded through Float.
        p.speed = p.speed.times(Vec3D(0.99f.toDouble(), 0.98f.toDouble(), 0.99f.toDouble()))
        applyMovement()
        if (p.onGround) {
            p.setDataSharedFlagsId(FallFlying, false)
        }
    }

    /**
     * Friction comes from the block below movement, 0.6 when that block is unknown. Inertia is
     * friction times 0.91 on ground and 0.91 in air: 0.6 gives 0.546. Ground acceleration divides
     * a constant by friction cubed, so slipperier blocks accelerate less; at 0.6 the factor is
     * 0.21600002 / 0.216, about 1, so acceleration equals the movement speed attribute.
     */
    private fun moveGeneric(drag: Double) {
        val p = player ?: return
        // Slipperiness
        val blockSlipperiness = world.getBlock(getBlockBelowAffectingMovement())

        val playerSlipperiness = blockSlipperiness?.getFriction() ?: 0.6f
        val inertia = if (p.onGround) playerSlipperiness * 0.91f else 0.91f

        val acceleration = if (p.onGround)
            p.attributeMovementSpeedValue.toFloat() * (0.21600002f / (playerSlipperiness * playerSlipperiness * playerSlipperiness))
        else if (protocolVersion < ProtocolVersions.V1_19_4) (if(p.getDataSharedFlagsId(Sprinting)) 0.026f else 0.02f)
        else (if(p.getDataSharedFlagsId(Sprinting)) 0.025999999f else 0.02f)

        applyInputs(acceleration)

        // On a climbable, horizontal speed is clamped to 0.15 either way and falling speed to
        // 0.15.
        if (isInClimbable()) {
            p.speed.x = p.speed.x.coerceIn(-0.15f.toDouble(), 0.15f.toDouble())
            p.speed.y = p.speed.y.coerceAtLeast(-0.15f.toDouble())
            // From V1_14 vertical speed stops when being in scaffolding differs from sneaking:
            // sneaking on a ladder holds still, and not sneaking in scaffolding holds still.
            if (protocolVersion >= ProtocolVersions.V1_14) {
                val feetPos = BlockPos(
                    floor(p.position.x).toInt(),
                    floor(p.position.y).toInt(),
                    floor(p.position.z).toInt(),
                )
                val feetBlock = world.getBlock(feetPos)
                if (feetBlock != null && feetBlock.isScaffolding() != p.inputs.sneak) {
                    p.speed.y = 0.0
                }
            } else if (p.inputs.sneak) { // Sneaking keeps the player on the ladder
                p.speed.y = p.speed.y.coerceAtLeast(0.0)
            }
            p.speed.z = p.speed.z.coerceIn(-0.15f.toDouble(), 0.15f.toDouble())
        }

        applyMovement()

        // Pushing into a wall, or from V1_14 holding jump, while on a climbable sets upward speed
        // to 0.2.
        if ((p.horizontalCollision || (protocolVersion >= ProtocolVersions.V1_14 && p.inputs.jump)) && isInClimbable()) {
            p.speed.y = 0.2
        }

        // Levitation replaces gravity by easing vertical speed toward 0.05 per level. Example:
        // level 1 from speed 0 adds 0.01.
        var levitationLevel = 0
        for (i in p.effects) {
            if (i.type == EntityEffectType.Levitation && i.end.isAfter(Instant.now())) {
                levitationLevel = i.amplifier + 1
                break
            }
        }
        if (levitationLevel > 0) {
            p.speed.y += (0.05 * levitationLevel - p.speed.y) * 0.2
        } else {
            p.speed.y -= drag
        }
        // Friction is applied after gravity; vertical speed always keeps 0.98 of its value.
        p.speed.x *= inertia.toDouble()
        p.speed.y *= 0.98f
        p.speed.z *= inertia.toDouble()
    }

    /**
     * Applies speed to position, adjusting for collisions.
     */
    private fun applyMovement() {
        // Spectators move by their speed with no collision and none of the contact state or block
        // effects below.
        val p = player ?: return

        if (p.gameMode == GameType.Spectator) {
            p.position = p.position.added(p.speed)
            return
        }

        // A stuck multiplier set by the previous checkInsideBlocks scales this movement once and
        // zeroes the speed. Because it is consumed here, staying slowed needs the player to be
        // inside the block again on the next check.
        var movement = p.speed.copy()
        if (p.stuckSpeedMultiplier.sqrNorm() > 1.0E-7) {
            movement = movement.times(p.stuckSpeedMultiplier)
            p.stuckSpeedMultiplier = Vec3D(0.0, 0.0, 0.0)
            p.speed = Vec3D(0.0, 0.0, 0.0)
        }

        // Before V1_20_5 the step height is fixed at 0.6; later it comes from the step height
        // attribute.
        val maxUpStep = if (protocolVersion < ProtocolVersions.V1_20_5) DEFAULT_STEP_HEIGHT else p.attributeStepHeightValue
        val playerAabb = p.getCollider()

        // Sneaking on ground without rising backs the movement off edges so the player does not
        // walk off.
        if (!p.flying && movement.y <= 0.0 && p.inputs.sneak && p.onGround) {
            movement = maybeBackOffFromEdge(movement, playerAabb, maxUpStep)
        }

        // Get bounding boxes from world
        val movementBeforeCollisions = movement.copy()
        if (movement.sqrNorm() != 0.0)
            movement = collideBoundingBox(playerAabb, movement)

        // Collisions to go up a step
        if ((p.onGround || (movement.y != movementBeforeCollisions.y && movementBeforeCollisions.y < 0.0)) && (movement.x != movementBeforeCollisions.x || movement.z != movementBeforeCollisions.z)) {
            // Stepping up is tried only when horizontal movement was blocked and the player was on
            // ground or landed during this move.
            movement = tryStepUp(playerAabb, movementBeforeCollisions, movement, maxUpStep)
        }
        // A movement with squared length up to 1e-7 is not applied, but the collision flags below
        // still compare against the intended movement.
        if (movement.sqrNorm() > 1.0E-7) {
            p.position = p.position.added(movement)
        }

        // An axis counts as collided when collision changed its value; exact comparison works
        // because an unblocked axis is left untouched.
        val collisionX = movementBeforeCollisions.x != movement.x
        val collisionY = movementBeforeCollisions.y != movement.y
        val collisionZ = movementBeforeCollisions.z != movement.z
        p.horizontalCollision = collisionX || collisionZ

        // Needs the intended and the final movement, so it runs before the speed is changed for
        // the collisions.
        setOnGroundWithKnownMovement(movementBeforeCollisions, movement, collisionY)
        // Update speed after collisions
        if (protocolVersion >= ProtocolVersions.V26_2) {
            // From V26_2 collisions bounce by restitution; older protocols zero the blocked
            // horizontal axes and handle vertical by block type.
            if (collisionX || collisionY || collisionZ) {
                restituteMovementAfterCollisions(movementBeforeCollisions, movement, collisionX, collisionY, collisionZ)
            }
        } else {
            if (collisionX) p.speed.x = 0.0
            if (collisionZ) p.speed.z = 0.0
            if (collisionY) handleVerticalCollision()
        }

        // Runs after the position update so it sees the blocks at the new position.
        checkInsideBlocks()
        applyBlockSpeedFactor()
    }

    /**
     * Shrinks each horizontal component in 0.05 steps while the box, moved by it and dropped by
     * the step height, is free, meaning nothing would support the player: x alone, then z alone,
     * then both together for corners. A component within 0.05 of zero snaps to zero. Example: x
     * 0.12 over a drop becomes 0.07, then 0.02, then 0.
     */
    private fun maybeBackOffFromEdge(movement: Vec3D, playerAabb: AABB, maxUpStep: Double): Vec3D {
        val step = 0.05
        val result = movement.copy()
        while (result.x != 0.0 && world.isFree(playerAabb.plus(Vec3D(result.x, -maxUpStep, 0.0)).inflate(-COLLISION_EPSILON), false)) {
            result.x = if (result.x < step && result.x >= -step) 0.0
            else if (result.x > 0) result.x - step else result.x + step
        }
        while (result.z != 0.0 && world.isFree(playerAabb.plus(Vec3D(0.0, -maxUpStep, result.z)).inflate(-COLLISION_EPSILON), false)) {
            result.z = if (result.z < step && result.z >= -step) 0.0
            else if (result.z > 0) result.z - step else result.z + step
        }
        while (result.x != 0.0 && result.z != 0.0 && world.isFree(playerAabb.plus(Vec3D(result.x, -maxUpStep, result.z)).inflate(-COLLISION_EPSILON), false)) {
            result.x =
                if (result.x < step && result.x >= -step) 0.0 else if (result.x > 0) result.x - step else result.x + step
            result.z =
                if (result.z < step && result.z >= -step) 0.0 else if (result.z > 0) result.z - step else result.z + step
        }
        return result
    }

    /**
     * Builds two candidates: the horizontal move done with the full step height added, and a rise
     * inside the box swept by the horizontal move followed by the horizontal move. The one going
     * further horizontally wins, and it is used only if it beats the plain collided movement; it
     * is then lowered back by a downward collide so the player ends on top of the step.
     */
    private fun tryStepUp(playerAabb: AABB, movementBefore: Vec3D, currentMovement: Vec3D, maxUpStep: Double): Vec3D {
        // Move horizontally while raised by the maximum step height
        var movementWithStepUp = collideBoundingBox(playerAabb, Vec3D(movementBefore.x, maxUpStep, movementBefore.z))

        // Alternative: step up first within the swept box, then move horizontally
        val horizontalMovement = Vec3D(movementBefore.x, 0.0, movementBefore.z)

        // The swept box spans the start and end of the horizontal move. Example: a move of 0.2
        // along x shifts the centre by 0.1 and widens the half-size by 0.1.
        val expandedAabb = AABB(
            playerAabb.center.plus(horizontalMovement.times(0.5)),
            playerAabb.halfSize.plus(horizontalMovement.abs().times(0.5))
        )
        val movementStepUpOnly = collideBoundingBox(expandedAabb, Vec3D(0.0, maxUpStep, 0.0))
        // The second candidate is only needed when the rise was cut short by a ceiling somewhere
        // along the path.
        if (movementStepUpOnly.y < maxUpStep) {
            val check = (collideBoundingBox(playerAabb.plus(movementStepUpOnly), horizontalMovement)).plus(movementStepUpOnly)

            if ((check.x*check.x+check.z*check.z) > (movementWithStepUp.x*movementWithStepUp.x+movementWithStepUp.z*movementWithStepUp.z)) {
                movementWithStepUp = check
            }
        }

        // Use the step only if it moves further horizontally, then move back down
        return if ((movementWithStepUp.x*movementWithStepUp.x+movementWithStepUp.z*movementWithStepUp.z)
            > (currentMovement.x*currentMovement.x+currentMovement.z*currentMovement.z)) {
            movementWithStepUp.plus(
                collideBoundingBox(
                    playerAabb.plus(movementWithStepUp),
                    Vec3D(0.0, -movementWithStepUp.y + movementBefore.y, 0.0)
                )
            )
        } else {
            currentMovement
        }
    }

    /**
     * Ground contact needs a downward intended movement that collision cut, so hitting a ceiling
     * while rising does not count. The supporting block is searched in a slab 5e-7 above and below
     * the feet. When none is found and the player was not already on ground without one, the
     * search is repeated at the position before the horizontal move, as when walking off an edge.
     */
    private fun setOnGroundWithKnownMovement(
        movementBefore: Vec3D,
        movement: Vec3D,
        collisionY: Boolean
    ) {
        val p = player ?: return
        p.onGround = movementBefore.y < 0.0 && collisionY
        if (p.onGround) {
            val halfWidth = 0.5 * p.width
            val feetSliceAabb = AABB(
                p.position.x - halfWidth,
                p.position.y - 5.0e-7,
                p.position.z - halfWidth,
                p.position.x + halfWidth,
                p.position.y + 5.0e-7,
                p.position.z + halfWidth
            )
            val supportingPos = world.getSupportingBlockPos(feetSliceAabb)
            if (supportingPos == null
                && !p.onGroundWithoutSupportingBlock) {
                p.supportingBlockPos = world.getSupportingBlockPos(
                    feetSliceAabb.plus(Vec3D(-movement.x, 0.0, -movement.z))
                )
            } else {
                p.supportingBlockPos = supportingPos
            }
            p.onGroundWithoutSupportingBlock = p.supportingBlockPos == null
        } else {
            p.onGroundWithoutSupportingBlock = false
            p.supportingBlockPos = null
        }
    }

    /** Update the speed after collisions, bouncing off with the player's bounciness and on bouncy blocks. */
    private fun restituteMovementAfterCollisions(movementBefore: Vec3D, movement: Vec3D, collisionX: Boolean, collisionY: Boolean, collisionZ: Boolean) {
        // Horizontal collisions reflect the speed scaled by the bounciness attribute, or stop it
        // when sneaking. On landing faster than gravity without sneaking, slime raises restitution
        // to at least 1, and beds, or shelf mushrooms from V26_3, to 0.75.
        val p = player ?: return
        var restitution = if (p.inputs.sneak) 0.0 else p.attributeBouncinessValue
        if (collisionX) p.speed.x = -p.speed.x * restitution
        if (collisionZ) p.speed.z = -p.speed.z * restitution

        if (collisionY) {
            val hasSlowFalling = p.effects.any { effect -> effect.type == EntityEffectType.SlowFalling && effect.end.isAfter(Instant.now()) }
            val gravity = p.attributeGravityValue
            val effectiveGravity = if (hasSlowFalling) min(SLOW_FALLING_GRAVITY, gravity) else gravity
            // Landing
            if (p.speed.y < 0.0) {
                // No bounce when falling slower than gravity or sneaking
                if (-p.speed.y < effectiveGravity || p.inputs.sneak) {
                    restitution = 0.0
                } else {
                    val blockBelowForBounce = world.getBlock(BlockPos(
                        floor(p.position.x).toInt(),
                        floor(p.position.y - 0.2).toInt(),
                        floor(p.position.z).toInt(),
                    ))
                    if (blockBelowForBounce != null) {
                        val isBedForBounce = blockBelowForBounce.isBed()
                        if (blockBelowForBounce.isSlime()) {
                            restitution = max(restitution, 1.0)
                        } else if (isBedForBounce || (protocolVersion >= ProtocolVersions.V26_3 && blockBelowForBounce.isShelfMushroom())) {
                            restitution = max(restitution, 0.75)
                        }
                    }
                }
            }

            // Bouncing physics
            var effectiveDrag = 1.0
            // A bounce is corrected for the part of the intended vertical move that happened,
            // movement.y / movementBefore.y. Example: restitution 1, gravity 0.08, half the fall
            // done, an air drag attribute of 0 and speed -0.5 give (0.04 + 0.5) * 1 * 1 = 0.54.
            // With restitution 0 the vertical speed becomes zero.
            var gravityCompensation = 0.0
            if (restitution > 0.0) {
                val portionWithMovement = movement.y / movementBefore.y
                gravityCompensation = portionWithMovement * effectiveGravity

                val airDrag = (1.0f - 0.01999998f * p.attributeAirDragModifierValue.toFloat()).coerceIn(0.0f, 1.0f)
                effectiveDrag = 1.0 + portionWithMovement * (airDrag - 1.0)
            }
            p.speed.y = (gravityCompensation - p.speed.y) * effectiveDrag * restitution
        }
    }

    /** Handle vertical collisions by stopping or bouncing on slime blocks and beds. */
    private fun handleVerticalCollision() {
        // Older protocols: sneaking stops vertical speed; otherwise the block 0.2 below the feet
        // decides. Slime reverses the speed fully, a bed from V1_12 reverses 0.66 of it, and
        // anything else stops it.
        val p = player ?: return
        if (p.inputs.sneak) {
            p.speed.y = 0.0
            return
        }
        val blockBelowForBounce = world.getBlock(BlockPos(
            floor(p.position.x).toInt(),
            floor(p.position.y - 0.2).toInt(),
            floor(p.position.z).toInt(),
        ))
        if (blockBelowForBounce != null && blockBelowForBounce.isSlime() && !p.inputs.sneak) {
            p.speed.y = -p.speed.y
        } else if (blockBelowForBounce != null && blockBelowForBounce.isBed() && !p.inputs.sneak && protocolVersion >= ProtocolVersions.V1_12) {
            p.speed.y *= -0.66
        } else {
            p.speed.y = 0.0
        }
    }

    /**
     * Check for collisions between an entity with the given boundingBox and world given a displacement vector dir.
     * This function will offset the displacement vector to minimize the distance between the block and entity
     * bounding box.
     * This function also assumes that the displacement vector dir is realistic and can be done in by the player
     * without phasing through walls and such.
     */
    private fun collideBoundingBox(aabb: AABB, dir: Vec3D): Vec3D {
        // Y is resolved first, then the larger horizontal axis, then the other; each axis tests
        // the box already moved along the earlier ones. With no colliders the given vector is
        // returned as is.
        val colliders = world.getColliders(aabb, dir)
        if (colliders.isEmpty()) {
            return dir
        } else {
            val result = dir.copy()
            val movedAabb = aabb.copy()

            // Y-Axis
            collideOneAxis(movedAabb, result, 1, colliders)

            if (abs(result.x) > abs(result.z)) {
                // X-Axis
                collideOneAxis(movedAabb, result, 0, colliders)

                // Z-Axis
                collideOneAxis(movedAabb, result, 2, colliders)
            } else {
                collideOneAxis(movedAabb, result, 2, colliders)
                collideOneAxis(movedAabb, result, 0, colliders)
            }

            return result
        }
    }

    // 1 for y, 2 for z, 0 for x
    private fun collideOneAxis(aabb: AABB, movement: Vec3D, axis: Int, colliders: List<AABB>) {
        // Clips the movement so the box stops at the face of each collider it overlaps on both
        // other axes, with a 1e-7 tolerance, then moves the box by the final value so the next
        // axis starts from there. Example: box max x 10.0, collider min x 10.5 and movement 0.8
        // give 0.5. The modulo lets axis pick the other two axes in turn.
        val minAabb = aabb.min
        val maxAabb = aabb.max

        val thisAxis = axis % 3
        val axis1 = (axis + 1) % 3
        val axis2 = (axis + 2) % 3

        for (collider in colliders) {
            // Once the remaining movement is below the tolerance it is zeroed and the remaining
            // colliders are skipped.
            if (abs(movement.get(thisAxis)) < COLLISION_EPSILON) {
                movement.set(thisAxis, 0.0)
                break
            }
            val minCollider = collider.min
            val maxCollider = collider.max

            if (maxAabb.get(axis1) - COLLISION_EPSILON <= minCollider.get(axis1) || minAabb.get(axis1) + COLLISION_EPSILON >= maxCollider.get(axis1))
                continue
            if (maxAabb.get(axis2) - COLLISION_EPSILON <= minCollider.get(axis2) || minAabb.get(axis2) + COLLISION_EPSILON >= maxCollider.get(axis2))
                continue
            // Only colliders fully on the side the box is moving toward can clip it, so a collider
            // already overlapping the box does not trap the player.
            if (movement.get(thisAxis) > 0.0 && maxAabb.get(thisAxis) - COLLISION_EPSILON <= minCollider.get(thisAxis))
                movement.set(thisAxis, min(minCollider.get(thisAxis) - maxAabb.get(thisAxis), movement.get(thisAxis)))
            else if(movement.get(thisAxis) < 0.0 && minAabb.get(thisAxis) + COLLISION_EPSILON >= maxCollider.get(thisAxis))
                movement.set(thisAxis, max(maxCollider.get(thisAxis) - minAabb.get(thisAxis), movement.get(thisAxis)))
        }

        when(thisAxis) {
            0 -> aabb.translate(movement.get(thisAxis), 0.0, 0.0)
            1 -> aabb.translate(0.0, movement.get(thisAxis), 0.0)
            2 -> aabb.translate(0.0, 0.0, movement.get(thisAxis))
        }
    }
    /**
     * Apply the effects of the blocks the player is inside (soul sand, cobweb, bubble column, honey, berry bush, powder snow).
     */
    private fun checkInsideBlocks() {
        // Scans every block overlapping the collider, shrunk by 0.001 before V1_15 and by 1e-7
        // otherwise. Cobweb, berry bush and powder snow set the stuck multiplier for the next
        // applyMovement, and a later block in the scan overwrites an earlier one.
        val p = player ?: return
        val legacySpeedFactor = protocolVersion < ProtocolVersions.V1_15
        val aabb = p.getCollider().inflate(if (legacySpeedFactor) -0.001 else -1e-7)
        val min = aabb.min
        val max = aabb.max

        for (y in floor(min.y).toInt()..floor(max.y).toInt()) {
            for (z in floor(min.z).toInt()..floor(max.z).toInt()) {
                for (x in floor(min.x).toInt()..floor(max.x).toInt()) {
                    val pos = BlockPos(x, y, z)
                    val block = world.getBlock(pos)
                    if (block != null) {
                        // Before V1_15 soul sand slows the horizontal speed here, once for each
                        // overlapping soul sand block; later protocols slow it in
                        // applyBlockSpeedFactor.
                        if (legacySpeedFactor && block.isSoulSand()) {
                            p.speed.x *= 0.4f
                            p.speed.z *= 0.4f
                        }
                        if (block.isCobweb()) {
                            p.stuckSpeedMultiplier = Vec3D(0.25, 0.05f.toDouble(), 0.25)
                        } else if (block.isBubbleColumn()) {
                            // A downward column pulls the vertical speed toward -0.3 when covered
                            // and -0.9 with air or an unknown block above; an upward one pushes
                            // toward 0.7 when covered and 1.8 otherwise, adding 0.06 or 0.1 per
                            // tick.
                            val blockAbove = world.getBlock(pos.plus(BlockPos(0, 1, 0)))
                            if (blockAbove != null && !blockAbove.isAir()) {
                                p.speed.y = if (block.isDownBubbleColumn()) {
                                    max(-0.3, p.speed.y - 0.03)
                                } else {
                                    min(0.7, p.speed.y + 0.06)
                                }
                            } else {
                                p.speed.y = if (block.isDownBubbleColumn()) {
                                    max(-0.9, p.speed.y - 0.03)
                                } else {
                                    min(1.8, p.speed.y + 0.1)
                                }
                            }
                        } else if (block.isHoney()) {
                            // Wall sliding: airborne, falling faster than 0.08, at or below the
                            // honey top at 15/16, and far enough from the block centre to touch
                            // its side. The fall is capped at 0.05, and past 0.13 horizontal speed
                            // is scaled by the same ratio. Example: speed.y -0.2 gives m 0.25.
                            if (!p.onGround
                                && p.position.y <= y.toDouble() + 15 / 16.0 - 1.0e-7
                                && p.speed.y < -0.08
                                && ((abs((x.toDouble() + 0.5) - p.position.x) + 1.0e-7) > 0.4375 + p.width / 2.0
                                    || (abs((z.toDouble() + 0.5) - p.position.z) + 1.0e-7) > 0.4375 + p.width / 2.0)) {
                                if (p.speed.y < -0.13) {
                                    val m = -0.05 / p.speed.y
                                    p.speed.x *= m
                                    p.speed.y = -0.05
                                    p.speed.z *= m
                                } else {
                                    p.speed.y = -0.05
                                }
                            }
                        } else if (block.isBerryBush()) {
                            p.stuckSpeedMultiplier = Vec3D(0.8f.toDouble(), 0.75, 0.8f.toDouble())
                        } else if (block.isPowderSnow()) {
                            // Powder snow slows only when the feet block itself is powder snow,
                            // not when it is only touched higher up the body.
                            val feetPos = BlockPos(
                                floor(p.position.x).toInt(),
                                floor(p.position.y).toInt(),
                                floor(p.position.z).toInt(),
                            )
                            val feetBlock = world.getBlock(feetPos)
                            if (feetBlock != null){
                                if (feetBlock.isPowderSnow()) {
                                    p.stuckSpeedMultiplier = Vec3D(0.9f.toDouble(), 1.5, 0.9f.toDouble())
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /** Slow the player down horizontally on honey and on soul sand without soul speed. */
    private fun applyBlockSpeedFactor() {
        // Before V1_15 nothing changes here. Water at the feet skips the factor. The feet block
        // decides first, and only if it does not slow does the block below movement. After V1_20_5
        // the movement efficiency attribute blends the factor toward 1: efficiency 0.5 turns 0.4
        // into 0.7.
        val p = player ?: return

        // Soul speed is read from the boots only between V1_15_2 and V1_21; elsewhere it counts as
        // level 0, so soul sand always slows.
        val soulSpeedLvl = if (protocolVersion > ProtocolVersions.V1_15_2 && protocolVersion < ProtocolVersions.V1_21) {
            val feetArmorSlot = inventoryManager.getFeetArmorSlot()
            feetArmorSlot?.getEnchantmentLevel("minecraft:soul_speed") ?: 0
        } else 0

        if (protocolVersion < ProtocolVersions.V1_15) return
        var blockSpeedFactor = 1f

        // Use the current block the player is inside, else the block below
        val feetPos = BlockPos(
            floor(p.position.x).toInt(),
            floor(p.position.y).toInt(),
            floor(p.position.z).toInt(),
        )
        val feetBlock = world.getBlock(feetPos)
        // Needed for being consistent with our water inWater detection
        if (feetBlock != null && feetBlock.isWater()) return
        if (feetBlock != null){
            if (feetBlock.isHoney() || (feetBlock.isSoulSand() && !(soulSpeedLvl > 0))) {
            blockSpeedFactor = 0.4f
            }
        }
        if (blockSpeedFactor == 1f) {
            val triggerBlock = world.getBlock(getBlockBelowAffectingMovement())
            if (triggerBlock != null) {
                if (triggerBlock.isHoney() || (triggerBlock.isSoulSand() && !(soulSpeedLvl > 0))) {
                    blockSpeedFactor = 0.4f
                }
            }
        }

        if (protocolVersion > ProtocolVersions.V1_20_5) {
            blockSpeedFactor += (1 - blockSpeedFactor) * p.attributeMovementEfficiencyValue.toFloat()
        }

        p.speed.x *= blockSpeedFactor
        p.speed.z *= blockSpeedFactor
    }

    private fun sendPosition() {
        // Called once per tick, including unloaded-chunk ticks, so the resend counter counts every
        // tick.
        val p = player ?: return
        p.withLock {
            ticksSinceLastPositionSent++
            if (protocolVersion >= ProtocolVersions.V1_21_2) {
                // From V1_21_2 the axes become key booleans by sign, so forwardAxis -0.3 sends
                // backward, and the input packet is sent only when they differ from the last ones
                // sent.
                val currentInput = SentPlayerInput(
                    forward = p.inputs.forwardAxis > 0.0f,
                    backward = p.inputs.forwardAxis < 0.0f,
                    left = p.inputs.leftAxis > 0.0f,
                    right = p.inputs.leftAxis < 0.0f,
                    jump = p.inputs.jump,
                    shift = p.inputs.sneak,
                    sprint = p.inputs.sprint,
                )
                if (currentInput != p.lastSentInputs) {
                    networkManager.sendPlayerInput(
                        currentInput.forward,
                        currentInput.backward,
                        currentInput.left,
                        currentInput.right,
                        currentInput.jump,
                        currentInput.shift,
                        currentInput.sprint,
                    )
                    p.lastSentInputs = currentInput
                }
            }

            // The threshold is a squared length: 0.0009 is a move of 0.03 and 4e-08 a move of
            // 0.0002. Example: 0.1 along x squares to 0.01 and is sent, while 0.0001 squares to
            // 1e-08 and waits until the 20-tick resend.
            val positionChangeThreshold = if (protocolVersion >= ProtocolVersions.V1_18_2)
                    POSITION_MOVEMENT_THRESHOLD
                else
                    POSITION_MOVEMENT_THRESHOLD_LEGACY
            val positionDelta = p.position.minus(p.previousPosition)
            // The position is also resent every 20 ticks
            val hasMoved = positionDelta.sqrNorm() > positionChangeThreshold
                || ticksSinceLastPositionSent >= 20
            // Rotation is compared exactly, so any change in yaw or pitch is sent.
            val hasRotated = p.yaw != p.previousYaw || p.pitch != p.previousPitch
            // The collision flag is only sent from V1_21_2; earlier it is false.
            val collisionFlag = protocolVersion >= ProtocolVersions.V1_21_2 && p.horizontalCollision

            // Sends the smallest packet that carries what changed. With no movement or rotation, a
            // change in ground or collision state sends status only, and before V1_9 status is
            // sent every tick even without change.
            if (hasMoved && hasRotated) {
                networkManager.sendMovePlayerPosRot(p.position.x, p.position.y, p.position.z, p.yaw, p.pitch, p.onGround, collisionFlag)
            } else if (hasMoved) {
                    networkManager.sendMovePlayerPos(p.position.x, p.position.y, p.position.z, p.onGround, collisionFlag)
            } else if (hasRotated) {
                    networkManager.sendMovePlayerRot(p.yaw, p.pitch, p.onGround, collisionFlag)
            } else if (p.onGround == p.previousOnGround && collisionFlag == p.previousHorizontalCollision) {
                // No change: only old protocols send the status every tick
                if (protocolVersion < ProtocolVersions.V1_9) {
                    networkManager.sendMovePlayerStatusOnly(p.onGround, collisionFlag)
                }
            } else {
                networkManager.sendMovePlayerStatusOnly(p.onGround, collisionFlag)
            }

            // previousPosition advances only when the position is sent, so small moves add up
            // until they cross the threshold.
            if (hasMoved) {
                p.previousPosition = p.position.copy()
                ticksSinceLastPositionSent = 0
            }
            if (hasRotated) {
                p.previousYaw = p.yaw
                p.previousPitch = p.pitch
            }
            // Stored every tick so the next tick can tell whether ground or collision state
            // changed.
            p.previousOnGround = p.onGround
            p.previousHorizontalCollision = collisionFlag
        }
    }

    /**
     * The sealed hierarchy limits drainPendingTeleports to exactly these two kinds of reply.
     */
    private sealed class PendingReply

    /**
     * Position and rotation at the time the teleport was applied, sent later as the acceptance.
     */
    private class PendingTeleport(
        val id: Int,
        val x: Double,
        val y: Double,
        val z: Double,
        val yaw: Float,
        val pitch: Float,
    ) : PendingReply()

    /**
     * A pong id held back so that it is answered after the teleport acknowledgements queued before
     * it.
     */
    private class PendingPong(val id: Int) : PendingReply()

    /**
     * Holds tuning constants and the walk steering helper, which works on any LocalPlayer without
     * a PhysicsManager.
     */
    companion object {

        const val SPRINT_REPORTED = false
        /**
         * Largest yaw change, in degrees, that one applyWalkDirection call makes.
         */
        const val WALK_TURN_RATE = 9f
        /**
         * offset is the angle, relative to yaw, toward which that left and forward pair moves, in
         * the convention of the atan2 target in applyWalkDirection.
         */
        private class KeyCombo(val left: Float, val forward: Float, val offset: Float)
        /**
         * The eight key pairs at 45 degree steps; the loop keeps the first pair with the smallest
         * difference, so this order breaks ties.
         */
        private val KEY_COMBOS = arrayOf(
            KeyCombo(0f, 1f, 0f),
            KeyCombo(1f, 1f, -45f),
            KeyCombo(1f, 0f, -90f),
            KeyCombo(1f, -1f, -135f),
            KeyCombo(0f, -1f, 180f),
            KeyCombo(-1f, -1f, 135f),
            KeyCombo(-1f, 0f, 90f),
            KeyCombo(-1f, 1f, 45f)
        )

        /**
         * Maps any angle into [-180, 180). Example: 190 gives 190 - 360 * floor(370 / 360) = -170,
         * and 180 becomes -180.
         */
        fun wrap180(degrees: Float): Float {
            return degrees - 360f * floor((degrees + 180f) / 360f)
        }

        /**
         * Turns a grid direction into key inputs: picks the pair whose offset is nearest the
         * wanted angle relative to yaw, then turns yaw toward the target by at most 9 degrees.
         * Example: yaw 0, dx 1, dz 0 gives target -90 and diff -90, so left 1 and forward 0 are
         * pressed and yaw becomes -9. dx and dz both zero release the keys and leave yaw alone.
         */
        fun applyWalkDirection(p: LocalPlayer, dx: Int, dz: Int) {
            // Clear keys for stop
            if (dx == 0 && dz == 0) {
                p.inputs.forwardAxis = 0f
                p.inputs.leftAxis = 0f
                return
            }
            // Compute target horizontal angle
            val targetAngle = (atan2(-dx.toDouble(), dz.toDouble()) * (180.0/Math.PI)).toFloat()

            // Pick the key combination closest to the target direction
            val diff = wrap180(targetAngle - p.yaw)
            // The loop starts from the first pair with the largest score, so any pair with a
            // finite difference replaces it.
            var bestKey = KEY_COMBOS[0]
            var bestScore = Float.MAX_VALUE

            for (key in KEY_COMBOS) {
                val d = abs(wrap180(diff - key.offset))
                if (d < bestScore) {
                    bestScore = d
                    bestKey = key
                }
            }

            // Apply movement and rotate toward target (limited turn rate)
            p.inputs.forwardAxis = bestKey.forward
            p.inputs.leftAxis = bestKey.left
            // The turn is clamped, so a large turn spreads over several calls while the chosen
            // keys already move toward the target.
            p.yaw += diff.coerceIn(-WALK_TURN_RATE, WALK_TURN_RATE)
            p.updateVectors()
        }

        /**
         * Float precision, so angle conversions here round like the Float sines and cosines used
         * with it.
         */
        const val DEG_TO_RAD = (PI / 180.0).toFloat()
        /**
         * Per-axis speed below which movement counts as none on protocols from V1_9 up to V1_21_5,
         * and for y after.
         */
        const val NEGLIGIBLE_SPEED = 0.003
        /**
         * Gravity per tick before V1_20_5, where later protocols read the gravity attribute.
         */
        const val DEFAULT_GRAVITY = 0.08
        /**
         * Step height before V1_20_5, where later protocols read the step height attribute.
         */
        const val DEFAULT_STEP_HEIGHT = 0.6
        /**
         * Jump speed before V1_20_5, where later protocols read the jump strength attribute.
         */
        const val DEFAULT_JUMP_STRENGTH = 0.42f
        /**
         * Factor on the move axes while crouching before V1_19, and the base that swift sneak adds
         * to up to V1_21.
         */
        const val SNEAK_SPEED_LEGACY = 0.3f
        /**
         * Gravity while falling with slow falling; on attribute-based protocols it caps gravity
         * rather than replacing it.
         */
        const val SLOW_FALLING_GRAVITY = 0.01

        /**
         * Tolerance for shrinking colliders and for face tests in collision; movement smaller than
         * it on an axis counts as none.
         */
        const val COLLISION_EPSILON = 1.0e-7

        /**
         * Squared position change above which the position is sent, for protocols before 758.
         */
        const val POSITION_MOVEMENT_THRESHOLD_LEGACY = 0.0009

        /**
         * Squared position change above which the position is sent, from protocol 758.
         */
        const val POSITION_MOVEMENT_THRESHOLD = 4e-08
    }
}
