/*
 * Block queries used by physics code. isShelfMushroom, getFluidLevel and blocksMotion have
 * defaults of false, 0 and false, so an implementor only has to supply the other methods. Fluid
 * height and friction are read per block.
 */
package alneto.chatcraft.client.data.physics

interface BlockstateInterface {
    fun isFluid(): Boolean
    fun isWater(): Boolean
    fun isLava(): Boolean
    fun isClimbable(): Boolean
    fun isScaffolding(): Boolean
    fun isHoney(): Boolean
    fun isSlime(): Boolean
    fun isBed(): Boolean
    fun isShelfMushroom(): Boolean = false
    fun isCobweb(): Boolean
    fun isBubbleColumn(): Boolean
    fun isDownBubbleColumn(): Boolean
    fun isBerryBush(): Boolean
    fun isPowderSnow(): Boolean
    fun isSoulSand(): Boolean
    fun isAir(): Boolean
    fun getFluidLevel(): Int = 0
    fun getFluidHeight(): Double
    fun getFriction(): Float
    fun blocksMotion(): Boolean = false
}
