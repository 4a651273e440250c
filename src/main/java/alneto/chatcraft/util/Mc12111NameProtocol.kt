/*
 * Calling this object with a string builds a v1_21_11 MinecraftProtocol from it.
 */
package alneto.chatcraft.util


import org.geysermc.mcprotocollib.v1_21_11.protocol.MinecraftProtocol

object Mc12111NameProtocol : Function1<String, MinecraftProtocol> by ::MinecraftProtocol
