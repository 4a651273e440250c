/*
 * Holds the mutable client-side state of the local player: position, rotation, collision and fluid
 * flags, inputs, abilities, pose, effects and attributes. A ReentrantReadWriteLock guards this
 * state through withLock and withReadLock, which run a block with the player as receiver. The pose
 * sets the collider size and eye height. Attribute values are worked out on each read from a base
 * value plus local and server modifiers. Server attribute names are turned into the canonical keys
 * by canonicalAttributeKey before they are stored.
 */
package alneto.chatcraft.client.data.physics

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.math.cos
import kotlin.math.sin
import alneto.chatcraft.client.data.Vec3D

class LocalPlayer {

    var entityId = 0

    var positioned = false

    private val lock = ReentrantReadWriteLock()

    // Upgrades to the write lock, releasing and re-acquiring any read holds of this thread
    fun <T> withLock(action: LocalPlayer.() -> T): T {
        val read = lock.readLock()
        // ReentrantReadWriteLock cannot upgrade a read hold to a write hold, so a thread holding
        // only read locks would deadlock on write.lock(). Those holds are counted and released
        // first. A thread that already holds the write lock can re-enter it, so it releases
        // nothing.
        val held = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        repeat(held) { read.unlock() }
        val write = lock.writeLock()
        write.lock()
        try {
            return action(this)
        } finally {
            // Read holds are taken back while the write lock is still held, which the lock allows
            // as a downgrade. State seen under the earlier read hold may have been changed by
            // another writer in the gap before write.lock().
            repeat(held) { read.lock() }
            write.unlock()
        }
    }

    /**
     * Many threads may hold this lock at once. Calling withLock inside the block goes through the
     * release-and-reacquire path above.
     */
    fun <T> withReadLock(action: LocalPlayer.() -> T): T {
        val read = lock.readLock()
        read.lock()
        try {
            return action(this)
        } finally {
            read.unlock()
        }
    }

    var position = Vec3D(0.0, 0.0, 0.0)

    var previousPosition = Vec3D(0.0, 0.0, 0.0)

    var speed = Vec3D(0.0, 0.0, 0.0)

    var yaw = 0F
    var pitch = 0F

    var previousYaw = 0F
    var previousPitch = 0F

    /**
     * Matches updateVectors at yaw 0 and pitch 0: (-sin0·cos0, -sin0, cos0·cos0) = (0, 0, 1).
     */
    var frontVector = Vec3D(0.0, 0.0, 1.0)

    var onGround = false
    var previousOnGround = false

    var horizontalCollision = false
    var previousHorizontalCollision = false

    var onClimbable = false

    var onGroundWithoutSupportingBlock = false

    var supportingBlockPos: BlockPos? = null

    var inWater = false

    var underWater = false

    var inLava = false

    var stuckSpeedMultiplier = Vec3D(0.0, 0.0, 0.0)

    var inputs = PlayerInputs()

    var lastSentInputs = SentPlayerInput()

    var previousForward = 0F

    var previousJump = false

    var previousSneak = false

    var previousShiftKeyDown = false

    var previousSprinting = false


    var jumpDelay = 0

    var flyJumpTriggerTime = 0

    var sprintDoubleTapTriggerTime = 0

    // Abilities data

    var gameMode = GameType.Survival

    var flying = false

    var mayFly = false

    var crouching = false

    /**
     * Built only by updateAbilitiesFlags and not kept in sync with mayFly or flying on its own.
     */
    var abilitiesFlags = 0.toByte()

    var flyingSpeed = 0.05F

    var walkingSpeed = 0.1F

    var food = 20

    // Player effects
    val effects = mutableListOf<EntityEffect>()

    /**
     * Bit set indexed by EntitySharedFlagsId.bit and read and written through getDataSharedFlagsId
     * and setDataSharedFlagsId.
     */
    private var sharedFlags: Int = 0
    private var livingEntityFlags: Int = 0

    var sleepingPos: BlockPos? = null

    private var pose = Pose.Standing

    /**
     * Base values keyed by the canonical constants. They match the defaults the attribute getters
     * fall back to, so a missing key gives the same result.
     */
    private val attributes: MutableMap<String, Double> = mutableMapOf(
        MOVEMENT_SPEED to 0.1,
        GRAVITY to PhysicsManager.DEFAULT_GRAVITY,
        STEP_HEIGHT to PhysicsManager.DEFAULT_STEP_HEIGHT,
        JUMP_STRENGTH to 0.42,
        SNEAKING_SPEED to 0.3,
        WATER_MOVEMENT_EFFICIENCY to 0.0,
        MOVEMENT_EFFICIENCY to 0.0,
        BOUNCINESS to 0.0,
        AIR_DRAG_MODIFIER to 1.0
    )
    /**
     * Local modifiers per attribute, keyed by a modifier key so that setting the same key again
     * replaces the earlier one. Server modifiers are replaced as a whole list for each attribute.
     */
    private val attributeModifiers: MutableMap<String, MutableMap<String, AttributeModifier>> =
        mutableMapOf()
    private val serverModifiers: MutableMap<String, List<AttributeModifier>> = mutableMapOf()

    /**
     * Changing the pose changes width, height, eyeHeight and the default collider.
     */
    var dataPose: Pose
        get() {
            return pose
        }
        set(newPose) {
            pose = newPose
        }

    var dataLivingEntityFlags: Int
        get() {
            return livingEntityFlags
        }
        set(flags) {
            livingEntityFlags = flags
        }

    val sleepingPosId: BlockPos?
        get() {
            return sleepingPos
        }

    /**
     * For example, yaw 90 gives about (-1, 0, 0), and pitch 90 gives about (0, -1, 0), so a
     * positive pitch points the vector downward.
     */
    fun updateVectors() {
        val yawR = Math.toRadians(yaw.toDouble())
        val pitchR = Math.toRadians(pitch.toDouble())
        frontVector = Vec3D(
            -sin(yawR) * cos(pitchR),
            -sin(pitchR),
            cos(yawR) * cos(pitchR)
        )
    }

    /**
     * The width and height tables are repeated in getCollider, so edit both together.
     */
    val width: Double get() {
        return when (pose) {
            Pose.Sleeping, Pose.Dying -> 0.2
            else -> 0.6
        }
    }

    val height: Double get() {
        return when (pose) {
            Pose.Sleeping, Pose.Dying -> 0.2
            Pose.Swimming, Pose.FallFlying, Pose.SpinAttack -> 0.6
            Pose.Crouching -> 1.5
            else -> 1.8
        }
    }

    val eyeHeight: Double get() {
        return when (pose) {
            Pose.Sleeping -> 0.2
            Pose.Dying -> 0.17
            Pose.Swimming, Pose.FallFlying, Pose.SpinAttack -> 0.4
            Pose.Crouching -> 1.27
            else -> 1.62
        }
    }

    fun getDataSharedFlagsId(flag: EntitySharedFlagsId): Boolean {
        return (sharedFlags and (1 shl flag.bit)) != 0
    }

    fun setDataSharedFlagsId(flag: EntitySharedFlagsId, value: Boolean) {
        // For example, with bit 3 set to false, sharedFlags is ANDed with ~8 and only that bit is
        // cleared.
        sharedFlags = if (value) sharedFlags or (1 shl flag.bit) else sharedFlags and (1 shl flag.bit).inv()
    }

    /**
     * The box is centred on position in x and z, with its bottom at position.y. Standing at (10,
     * 64, -5) gives (9.7, 64, -5.3) to (10.3, 65.8, -4.7).
     */
    fun getCollider(specificPose: Pose = pose): AABB {
        val width = when (specificPose) {
            Pose.Sleeping, Pose.Dying -> 0.2
            else -> 0.6
        }
        val height = when (specificPose) {
            Pose.Sleeping, Pose.Dying -> 0.2
            Pose.Swimming, Pose.FallFlying, Pose.SpinAttack -> 0.6
            Pose.Crouching -> 1.5
            else -> 1.8
        }

        val halfWidth = width / 2

        return AABB(
            position.x - halfWidth,
            position.y,
            position.z - halfWidth,
            position.x + halfWidth,
            position.y + height,
            position.z + halfWidth
        )
    }

    /**
     * Each getter works out its value again on every read, with no caching.
     */
    val attributeMovementSpeedValue get() =
        attributeValue(MOVEMENT_SPEED, 0.1)

    val attributeGravityValue get() = attributeValue(GRAVITY, PhysicsManager.DEFAULT_GRAVITY)

    val attributeStepHeightValue get() = attributeValue(STEP_HEIGHT, PhysicsManager.DEFAULT_STEP_HEIGHT)

    val attributeJumpStrengthValue get() = attributeValue(JUMP_STRENGTH, 0.42)

    val attributePlayerSneakingSpeedValue get() = attributeValue(SNEAKING_SPEED, 0.3)

    val attributeWaterMovementEfficiencyValue get() =
        attributeValue(WATER_MOVEMENT_EFFICIENCY, 0.0)

    val attributeMovementEfficiencyValue get() =
        attributeValue(MOVEMENT_EFFICIENCY, 0.0)

    val attributeBouncinessValue get() = attributeValue(BOUNCINESS, 0.0)

    val attributeAirDragModifierValue get() = attributeValue(AIR_DRAG_MODIFIER, 1.0)

    /**
     * Stores the name as given without canonicalizing it, so it affects a getter only if it equals
     * one of the constants exactly.
     */
    fun setAttribute(name: String, value: Double) {
        attributes[name] = value
    }

    /**
     * Worked example: base 0.1, Add 0.02, MultiplyBase 0.5 and MultiplyTotal 0.3 give x = 0.12,
     * then 0.12 + 0.06 = 0.18, then 0.18 × 1.3 = 0.234. The order of the list does not change the
     * result.
     */
    private fun attributeValue(key: String, default: Double): Double {
        val base = attributes[key] ?: default
        val localModifiers = attributeModifiers[key]?.values ?: emptyList<AttributeModifier>()
        val serverModifiers = serverModifiers[key] ?: emptyList<AttributeModifier>()
        val all = serverModifiers + localModifiers

        var x = base
        // Addition
        for (mod in all) if (mod.operation == AttributeModifier.Operation.Add) x += mod.amount
        val baseWithAdd = x
        // Multiply base (based on baseWithAdd)
        for (mod in all)
            if (mod.operation == AttributeModifier.Operation.MultiplyBase) x += baseWithAdd * mod.amount
        // Multiply total (multiplicative)
        for (mod in all)
            if (mod.operation == AttributeModifier.Operation.MultiplyTotal) x *= (1.0 + mod.amount)
        // A non-finite result falls back to the caller's default and not to the stored base.
        if (!x.isFinite()) return default
        return x
    }

    /**
     * Returns false and changes nothing for an unknown name or a non-finite base. Otherwise it
     * replaces the base and the whole server list, dropping modifiers whose amounts are not
     * finite.
     */
    fun setServerAttribute(name: String, base: Double, modifiers: List<AttributeModifier>): Boolean {
        val key = canonicalAttributeKey(name) ?: return false
        if (!base.isFinite()) return false
        attributes[key] = base
        serverModifiers[key] = modifiers.filter { it.amount.isFinite() }
        return true
    }


    /**
     * The attribute name is not canonicalized here, so it must match a constant such as
     * MOVEMENT_SPEED to take effect.
     */
    fun setAttributeModifier(attributeName: String, modifierKey: String, modifier: AttributeModifier) {
        attributeModifiers.getOrPut(attributeName) { mutableMapOf() }[modifierKey] = modifier
    }

    fun removeAttributeModifier(attributeName: String, modifierKey: String) {
        attributeModifiers[attributeName]?.remove(modifierKey)
    }

    fun updateAbilitiesFlags() {
        var flags: Int = 0
        // With both mayFly and flying true, this gives 4 | 2 = 6.
        if (mayFly) flags = flags or 4
        if (flying) flags = flags or 2
        abilitiesFlags = flags.toByte()
    }

    fun resetInputs() {
        inputs.reset()
    }

    companion object {
        /**
         * Vanilla attribute ResourceLocation constants.
         */
        const val SPEED_MODIFIER_SPRINTING_KEY = "minecraft:sprinting"

        const val MOVEMENT_SPEED: String = "minecraft:generic.movement_speed"
        const val GRAVITY: String = "minecraft:generic.gravity"
        const val STEP_HEIGHT: String = "minecraft:generic.step_height"
        const val JUMP_STRENGTH: String = "minecraft:generic.jump_strength"
        const val SNEAKING_SPEED: String = "minecraft:player.sneaking_speed"
        const val WATER_MOVEMENT_EFFICIENCY: String = "minecraft:generic.water_movement_efficiency"
        const val MOVEMENT_EFFICIENCY: String = "minecraft:generic.movement_efficiency"
        const val BOUNCINESS: String = "minecraft:bounciness"
        const val AIR_DRAG_MODIFIER: String = "minecraft:air_drag_modifier"

        /**
         * Worked example: "minecraft:generic.movement_speed" becomes
         * "minecraft:generic.movementspeed", then "movementspeed" after the prefixes are stripped,
         * and maps to MOVEMENT_SPEED. Underscores are removed before the prefix checks.
         */
        fun canonicalAttributeKey(name: String): String? {
            // Normalize key to canonical form like "minecraft:generic.movement_speed"
            var n = name.lowercase().replace("_", "")
            // Strip common prefixes
            val prefixes = arrayOf("minecraft:", "generic.", "player.", "generic")
            // Each prefix is tried once, in array order. The bare "generic" prefix handles forms
            // such as "generic_gravity", which become "genericgravity" before stripping.
            for (p in prefixes) if (n.startsWith(p)) n = n.removePrefix(p)
            return when (n) {
                "movementspeed" -> MOVEMENT_SPEED
                "gravity" -> GRAVITY
                "stepheight" -> STEP_HEIGHT
                "jumpstrength" -> JUMP_STRENGTH
                "sneakingspeed" -> SNEAKING_SPEED
                "watermovementefficiency" -> WATER_MOVEMENT_EFFICIENCY
                "movementefficiency" -> MOVEMENT_EFFICIENCY
                "bounciness" -> BOUNCINESS
                "airdragmodifier" -> AIR_DRAG_MODIFIER
                else -> null
            }
        }
    }

}
