package alneto.chatcraft.client.data.physics

import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.data.BoundingBox
import alneto.chatcraft.client.data.COLLISION_BOX_EMPTY
import alneto.chatcraft.client.data.Vec3D
import alneto.chatcraft.data.blockStates.AIR
import alneto.chatcraft.util.ProtocolUtils

/**
 * Adapter that bridges MinecraftClient world access to the WorldInterface.
 */
class MinecraftClientWorldAdapter(
    private val client: MinecraftClient
) : WorldInterface {
    
    override fun isLoaded(pos: BlockPos): Boolean {
        // Check if the chunk containing this position is loaded
        // Calculate chunk coordinates from world coordinates
        val chunkX = Math.floor(pos.x / 16.0).toInt()
        // floor is used instead of integer division so negative coordinates land in the right
        // chunk. For x = -1, floor(-0.0625) is -1, while -1 / 16 would give 0.
        val chunkZ = Math.floor(pos.z / 16.0).toInt()
        
        // Check if the chunk is in the loaded chunks map
        val chunkCoord = ProtocolUtils.chunkCoordToLong(chunkX, chunkZ)
        return client.loadedChunks.containsKey(chunkCoord)
    }
    
    override fun getBlock(pos: BlockPos): BlockstateInterface? {
        val block = client.getAbsoluteBlock(pos.x, pos.y, pos.z) ?: return null
        return MinecraftClientBlockstateAdapter(block, client)
    }
    
    override fun isInUltrawarmDimension(): Boolean = client.ultraWarmDimension
    
    override fun isFree(aabb: AABB, checkFluids: Boolean): Boolean {
        // Convert our AABB to BoundingBox
        val bounds = BoundingBox(
            minX = aabb.minX,
            minY = aabb.minY,
            minZ = aabb.minZ,
            maxX = aabb.maxX,
            maxY = aabb.maxY,
            maxZ = aabb.maxZ
        )
        
        // Check against solid block bounds.
        val surroundingBlocks = client.getSurroundingBlocks(bounds)
        for (box in surroundingBlocks) {
            if (bounds.intersects(box)) {
                return false
            }
        }

        // Fluids are checked only when asked for, and only after no solid box intersects. The
        // liquid scan visits every cell the box touches.
        if (checkFluids && PhysicsWorldQueries.containsAnyLiquid(this, aabb)) {
            return false
        }

        return true
    }
    
    override fun getColliders(aabb: AABB, movement: Vec3D): List<AABB> {
        // Convert our AABB to BoundingBox and expand by movement.
        val bounds = BoundingBox(
            minX = aabb.minX,
            minY = aabb.minY,
            minZ = aabb.minZ,
            maxX = aabb.maxX,
            maxY = aabb.maxY,
            maxZ = aabb.maxZ
        )
        val expanded = bounds.copy().extend(movement.x, movement.y, movement.z)

        return client.getSurroundingBlocks(expanded).map { box ->
            AABB(
                minX = box.minX,
                minY = box.minY,
                minZ = box.minZ,
                maxX = box.maxX,
                maxY = box.maxY,
                maxZ = box.maxZ
            )
        }
    }

    /** Collider boxes of the block at [pos], or an empty list if it isn't a collision block. */
    override fun getBlockColliders(pos: BlockPos): List<AABB> {
        val block = client.getAbsoluteBlock(pos.x, pos.y, pos.z) ?: return emptyList()
        // A block id of 0 or a collision box id of 0 means the block has no colliders, so the
        // shape lookup is skipped.
        if (block.blockId == AIR || block.collisionBoxId == COLLISION_BOX_EMPTY) return emptyList()
        val boxes = client.getCollisionBox(block.collisionBoxId) ?: return emptyList()
        // Collision boxes are block-local, so each one is shifted by the block position. For
        // example, a box spanning 0..1 at x = 5 becomes 5..6.
        return boxes.map { b ->
            AABB(
                minX = b.minX + pos.x,
                minY = b.minY + pos.y,
                minZ = b.minZ + pos.z,
                maxX = b.maxX + pos.x,
                maxY = b.maxY + pos.y,
                maxZ = b.maxZ + pos.z,
            )
        }
    }
}
