package alneto.chatcraft.client.data.physics

/**
 * The status effects by name. Server names are matched after dropping the namespace and the
 * underscores, ignoring case, so "minecraft:slow_falling" and SLOW_FALLING both give SlowFalling.
 */
enum class EntityEffectType {
    Speed, Slowness, Haste, MiningFatigue, Strength, InstantHealth, InstantDamage, JumpBoost, Nausea,
    Regeneration, Resistance, FireResistance, WaterBreathing, Invisibility, Blindness, NightVision, Hunger,
    Weakness, Poison, Wither, HealthBoost, Absorption, Saturation, Glowing, Levitation, Luck, Unluck,
    SlowFalling, ConduitPower, DolphinsGrace, BadOmen, HeroOfTheVillage, Darkness
}
