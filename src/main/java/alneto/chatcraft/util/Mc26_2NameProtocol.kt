/*
 * Calling this object with a string builds a v26_2 MinecraftProtocol from it.
 */
package alneto.chatcraft.util


import org.geysermc.mcprotocollib.v26_2.protocol.MinecraftProtocol

object Mc26_2NameProtocol : Function1<String, MinecraftProtocol> by ::MinecraftProtocol
