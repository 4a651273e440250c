/*
 * Calling this object with a string builds a v26_1 MinecraftProtocol from it.
 */
package alneto.chatcraft.util


import org.geysermc.mcprotocollib.v26_1.protocol.MinecraftProtocol

object Mc26_1NameProtocol : Function1<String, MinecraftProtocol> by ::MinecraftProtocol
