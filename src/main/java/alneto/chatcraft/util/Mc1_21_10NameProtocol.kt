package alneto.chatcraft.util


import org.geysermc.mcprotocollib.v1_21_9.protocol.MinecraftProtocol

/**
 * Uses the same v1_21_9 constructor as Mc1_21_9NameProtocol; the name cannot be null.
 */
object Mc1_21_10NameProtocol : Function1<String, MinecraftProtocol> by ::MinecraftProtocol
