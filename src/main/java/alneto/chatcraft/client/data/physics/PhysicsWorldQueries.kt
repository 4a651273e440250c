package alneto.chatcraft.client.data.physics

import kotlin.math.ceil
import kotlin.math.floor
import alneto.chatcraft.client.data.Vec3D

/**
 * Fluid and support queries over a [WorldInterface].
 */
object PhysicsWorldQueries {

    /** Get a fluid's flow as a unit-ish vector toward lower fluid (zero if not fluid). */
    fun fluidFlow(world: WorldInterface, pos: BlockPos): Vec3D {
        val state = world.getBlock(pos) ?: return Vec3D(0.0, 0.0, 0.0)
        if (!state.isFluid()) return Vec3D(0.0, 0.0, 0.0)
        val isWater = state.isWater()
        // Liquid surface height of the current cell.
        val currentHeight = state.getFluidHeight().toFloat()
        var dx = 0.0
        var dz = 0.0
        for (i in NEIGHBOURS.indices) {
            val direction = NEIGHBOURS[i]

            val neighbour = world.getBlock(BlockPos(pos.x + direction[0], pos.y, pos.z + direction[1]))
            // A neighbour holding the other fluid kind is ignored, so water never flows toward
            // lava or the reverse.
            if (otherKind(isWater, neighbour)) continue
            val neighbourHeight = heightOf(neighbour)
            if (neighbourHeight == 0f) {
                // Neighbor without fluid height: if it doesn't block motion, use the
                // fluid one cell below it.
                if (neighbour?.blocksMotion() == true) continue
                val diag = world.getBlock(BlockPos(pos.x + direction[0], pos.y - 1, pos.z + direction[1]))
                if (otherKind(isWater, diag)) continue
                val belowHeight = heightOf(diag)
                if (belowHeight > 0f) {
                    // The neighbour has no fluid height here, so the height difference is taken
                    // against the fluid one cell below it, plus a fixed offset.
                    val heightDiff = currentHeight - belowHeight + 0.88888888f
                    dx += heightDiff * direction[0]
                    dz += heightDiff * direction[1]
                }
                continue
            }

            // The difference is positive when this cell is higher, so the sum points toward lower
            // neighbours. With currentHeight = 0.9 and an east neighbourHeight of 0.5, dx gains
            // 0.4.
            val heightDiff = currentHeight - neighbourHeight
            dx += heightDiff * direction[0]
            dz += heightDiff * direction[1]
        }
        val flow = Vec3D(dx, 0.0, dz)
        // Only at fluidLevel 8 or above: if any side cell, or the cell above it, blocks motion,
        // the flow is bent downward.
        if (state.getFluidLevel() >= 8) {
            for (i in NEIGHBOURS.indices) {
                val direction = NEIGHBOURS[i]

                val neighbour = world.getBlock(BlockPos(pos.x + direction[0], pos.y, pos.z + direction[1]))
                val abovePos = BlockPos(pos.x + direction[0], pos.y + 1, pos.z + direction[1])
                val above = world.getBlock(abovePos)

                if (neighbour?.blocksMotion() == true || above?.blocksMotion() == true) {
                    // Falling flow: pull the normalized flow down by 6
                    return flow.normalized().also { it.y -= 6 }.normalized()
                }
            }
        }
        return flow.normalized()
    }

    /** Determine what block the player is standing on. */
    fun supportingBlockPos(world: WorldInterface, slice: AABB): BlockPos? {
        val center = slice.getCenter()
        var result: BlockPos? = null
        var resultDist = Double.MAX_VALUE
        // One layer below minY is included so that a block directly under the slice is found.
        val lowest = floor(slice.minY).toInt() - 1
        val highest = floor(slice.maxY).toInt()
        for (y in lowest..highest) {
            for (z in floor(slice.minZ).toInt()..floor(slice.maxZ).toInt()) {
                for (x in floor(slice.minX).toInt()..floor(slice.maxX).toInt()) {
                    val pos = BlockPos(x, y, z)
                    if (world.getBlockColliders(pos).none { b -> slice.intersects(b) }) continue
                    // The squared distance between the block centre and the slice centre is
                    // enough, since it is only compared. Strict < keeps the first block found on
                    // ties.
                    val dx = x + 0.5 - center.x
                    val dy = y + 0.5 - center.y
                    val dz = z + 0.5 - center.z
                    val distSq = (dx * dx + dy * dy + dz * dz)

                    if (distSq < resultDist) {
                        resultDist = distSq
                        result = pos
                    }
                }
            }
        }
        return result
    }

    /** Liquid-surface height of the neighbor [n] (0 if it isn't a fluid). */
    private fun heightOf(n: BlockstateInterface?): Float {
        if (n == null || !n.isFluid()) return 0f
        return n.getFluidHeight().toFloat()
    }

    /** True if block [n] is a fluid of the other kind than [isWater]. */
    private fun otherKind(
        isWater: Boolean,
        n: BlockstateInterface?
    ) : Boolean {
        return n != null && n.isFluid() && n.isWater() != isWater
    }

    /** Whether [box] overlaps any fluid block. */
    fun containsAnyLiquid(world: WorldInterface, box: AABB): Boolean {
        // The upper bound uses ceil with until. A box spanning y 0.2..1.0 covers only cell 0,
        // while 0.2..1.1 also covers cell 1. Unloaded (null) blocks count as no liquid.
        for (y in floor(box.minY).toInt() until ceil(box.maxY).toInt()) {
            for (z in floor(box.minZ).toInt() until ceil(box.maxZ).toInt()) {
                for (x in floor(box.minX).toInt() until ceil(box.maxX).toInt()) {
                    val state = world.getBlock(BlockPos(x, y, z)) ?: continue
                    if (state.isFluid()) return true
                }
            }
        }
        return false
    }


    private val NEIGHBOURS = arrayOf(
        // North
        intArrayOf(0, -1),
        // East
        intArrayOf(1, 0),
        // South
        intArrayOf(0, 1),
        // West
        intArrayOf(-1, 0),
    )
}
