/*
 * Calling this object with a string builds a v1_21_7 MinecraftProtocol from it.
 */
package alneto.chatcraft.util


import org.geysermc.mcprotocollib.v1_21_7.protocol.MinecraftProtocol

object Mc1217NameProtocol : Function1<String, MinecraftProtocol> by ::MinecraftProtocol
