/*
 * World access for physics. Implementers supply block, load, dimension and collision queries,
 * while fluid flow and supporting-block lookup default to PhysicsWorldQueries helpers that call
 * back into this interface.
 */
package alneto.chatcraft.client.data.physics

import alneto.chatcraft.client.data.Vec3D

interface WorldInterface {
    fun isLoaded(pos: BlockPos): Boolean
    fun getBlock(pos: BlockPos): BlockstateInterface?
    fun getFluidFlow(pos: BlockPos): Vec3D = PhysicsWorldQueries.fluidFlow(this, pos)
    fun isInUltrawarmDimension(): Boolean
    fun isFree(aabb: AABB, checkFluids: Boolean): Boolean
    fun getColliders(aabb: AABB, movement: Vec3D): List<AABB>
    /**
     * The default gives an empty list for every position unless overridden.
     */
    fun getBlockColliders(pos: BlockPos): List<AABB> = emptyList()
    fun getSupportingBlockPos(aabb: AABB): BlockPos? = PhysicsWorldQueries.supportingBlockPos(this, aabb)
}
