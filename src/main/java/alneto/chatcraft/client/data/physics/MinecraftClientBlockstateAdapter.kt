package alneto.chatcraft.client.data.physics

import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.data.Block

class MinecraftClientBlockstateAdapter(private val block: Block, private val client: MinecraftClient) :
    BlockstateInterface {
    /**
     * Because 661 counts as water, bubble columns are also reported as fluid.
     */
    override fun isFluid(): Boolean = isWater() || isLava()

    override fun isWater(): Boolean =
        block.blockId == 9 ||
            block.blockId == 8 ||
            block.blockId == 446 ||
            block.blockId == 447 ||
            block.blockId == 617 ||
            block.blockId == 618 ||
            block.blockId == 661

    override fun isLava(): Boolean = block.blockId == 11 || block.blockId == 10

    /**
     * 729 appears here as well as in isScaffolding, so scaffolding is also climbable.
     */
    override fun isClimbable(): Boolean = block.blockId == 81 ||
        block.blockId == 120 ||
        block.blockId == 729 ||
        block.blockId == 778 ||
        block.blockId == 779 ||
        block.blockId == 776 ||
        block.blockId == 777 ||
        block.blockId == 930 ||
        block.blockId == 931

    override fun isScaffolding(): Boolean = block.blockId == 729

    override fun isHoney(): Boolean = block.blockId == 748

    override fun isSlime(): Boolean = block.blockId == 547 || block.blockId == 179

    override fun isBed(): Boolean {
        val bedIds = arrayOf(
            27, 427, 428, 429, 430, 431, 432, 433,
            434, 435, 436, 437, 438, 439, 440, 441,
            442, 1278
        )
        return bedIds.contains(block.blockId)
    }

    override fun isShelfMushroom(): Boolean {
        return block.blockId == 1319
    }

    override fun isCobweb(): Boolean = block.blockId == 444 || block.blockId == 31

    override fun isBubbleColumn(): Boolean = block.blockId == 661

    /**
     * Only the lowest metadata bit is tested, and it must be clear.
     */
    override fun isDownBubbleColumn(): Boolean = block.blockId == 661 && (block.metadata and 1) == 0

    override fun isBerryBush(): Boolean = block.blockId == 743

    override fun isPowderSnow(): Boolean = block.blockId == 891

    override fun isSoulSand(): Boolean = block.blockId == 103

    override fun isAir(): Boolean = block.blockId == 0 || block.blockId == 660 || block.blockId == 659

    /**
     * This is a narrower set than isWater, so other water ids report a fluid level of 0.
     */
    private fun isRealFluid(): Boolean = block.blockId == 9 || block.blockId == 8 || block.blockId == 11 || block.blockId == 10

    override fun getFluidLevel(): Int = if (isRealFluid()) block.metadata else 0

    /**
     * Both a nonzero id and a nonzero collision box are needed.
     */
    override fun blocksMotion(): Boolean = block.blockId != 0 && block.collisionBoxId != 0

    override fun getFluidHeight(): Double {
        if (!isFluid()) {
            return 0.0
        }
        val metadata = getFluidLevel()
        // Metadata of 8 or more, or from a fluid that is not in isRealFluid, is treated as level
        // 0.
        val level = if (isRealFluid() && metadata < 8) metadata else 0
        // Level 0 gives 8/9 ≈ 0.889, and level 7 gives 1/9 ≈ 0.111.
        return (8 - level) / 9.0
    }

    override fun getFriction(): Float {
        return when {
            block.blockId == 95 || block.blockId == 187 || block.blockId == 300 -> 0.98f
            block.blockId == 179 || block.blockId == 547 -> 0.8f
            block.blockId == 657 -> 0.989f
            else -> 0.6f
        }
    }
}
