/*
 * Answers the BlockstateInterface queries for one Block. Most answers compare its blockId with
 * block-state constants. Metadata gives the fluid level and the bubble-column direction, and
 * collisionBoxId decides whether the block blocks motion. Several groups overlap, for example
 * bubble columns count as water and therefore as fluid.
 */
package alneto.chatcraft.client.data.physics

import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.data.Block
import alneto.chatcraft.client.data.COLLISION_BOX_EMPTY
import alneto.chatcraft.data.blockStates.*

class MinecraftClientBlockstateAdapter(private val block: Block, private val client: MinecraftClient) :
    BlockstateInterface {
    /**
     * Because BUBBLE_COLUMN counts as water, bubble columns are also reported as fluid.
     */
    override fun isFluid(): Boolean = isWater() || isLava()

    // Seagrass, kelp and bubble columns count as water here but are left out of isRealFluid, so
    // they report a fluid level of 0.
    override fun isWater(): Boolean =
        block.blockId == WATER ||
            block.blockId == FLOWING_WATER ||
            block.blockId == SEAGRASS ||
            block.blockId == TALL_SEAGRASS ||
            block.blockId == KELP ||
            block.blockId == KELP_PLANT ||
            block.blockId == BUBBLE_COLUMN

    override fun isLava(): Boolean = block.blockId == LAVA || block.blockId == FLOWING_LAVA

    /**
     * SCAFFOLDING appears here as well as in isScaffolding, so scaffolding is also climbable.
     */
    override fun isClimbable(): Boolean = block.blockId == LADDER ||
        block.blockId == VINE ||
        block.blockId == SCAFFOLDING ||
        block.blockId == TWISTING_VINES ||
        block.blockId == TWISTING_VINES_PLANT ||
        block.blockId == WEEPING_VINES ||
        block.blockId == WEEPING_VINES_PLANT ||
        block.blockId == CAVE_VINES ||
        block.blockId == CAVE_VINES_PLANT

    override fun isScaffolding(): Boolean = block.blockId == SCAFFOLDING

    override fun isHoney(): Boolean = block.blockId == HONEY_BLOCK

    override fun isSlime(): Boolean = block.blockId == SLIME_BLOCK || block.blockId == SLIME

    override fun isBed(): Boolean {
        val bedIds = arrayOf(
            BED, WHITE_BED, ORANGE_BED, MAGENTA_BED, LIGHT_BLUE_BED, YELLOW_BED, LIME_BED, PINK_BED,
            GRAY_BED, LIGHT_GRAY_BED, CYAN_BED, PURPLE_BED, BLUE_BED, BROWN_BED, GREEN_BED, RED_BED,
            BLACK_BED, STRAW_BED
        )
        return bedIds.contains(block.blockId)
    }

    override fun isShelfMushroom(): Boolean {
        return block.blockId == SHELF_MUSHROOM
    }

    override fun isCobweb(): Boolean = block.blockId == COBWEB || block.blockId == WEB

    override fun isBubbleColumn(): Boolean = block.blockId == BUBBLE_COLUMN

    // Only the lowest metadata bit is read: an even value means a downward column, so metadata 2
    // counts and 3 does not.
    override fun isDownBubbleColumn(): Boolean = block.blockId == BUBBLE_COLUMN && (block.metadata and 1) == 0

    override fun isBerryBush(): Boolean = block.blockId == SWEET_BERRY_BUSH

    override fun isPowderSnow(): Boolean = block.blockId == POWDER_SNOW

    override fun isSoulSand(): Boolean = block.blockId == SOUL_SAND

    override fun isAir(): Boolean = block.blockId == AIR || block.blockId == CAVE_AIR || block.blockId == VOID_AIR

    private fun isRealFluid(): Boolean = block.blockId == WATER || block.blockId == FLOWING_WATER || block.blockId == LAVA || block.blockId == FLOWING_LAVA

    // Returns raw metadata only for water and lava; every other block reports 0, including the
    // plants counted as water.
    override fun getFluidLevel(): Int = if (isRealFluid()) block.metadata else 0

    // AIR never blocks. Any other block blocks unless its collision box id equals
    // COLLISION_BOX_EMPTY.
    override fun blocksMotion(): Boolean = block.blockId != AIR && block.collisionBoxId != COLLISION_BOX_EMPTY

    // Non-fluids return 0.0. Levels 0 to 7 map to (8 - level) / 9, so level 0 gives 8/9 and level
    // 7 gives 1/9. Metadata of 8 or more, and plants such as kelp, are treated as level 0 and also
    // give 8/9.
    override fun getFluidHeight(): Double {
        if (!isFluid()) {
            return 0.0
        }
        val metadata = getFluidLevel()
        val level = if (isRealFluid() && metadata < 8) metadata else 0
        return (8 - level) / 9.0
    }

    // The first matching branch wins; unlisted blocks, honey and soul sand among them, get 0.6.
    override fun getFriction(): Float {
        return when {
            block.blockId == ICE || block.blockId == PACKED_ICE || block.blockId == FROSTED_ICE -> 0.98f
            block.blockId == SLIME || block.blockId == SLIME_BLOCK -> 0.8f
            block.blockId == BLUE_ICE -> 0.989f
            else -> 0.6f
        }
    }
}
