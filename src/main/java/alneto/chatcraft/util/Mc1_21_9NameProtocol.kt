/*
 * A public singleton that delegates invoke to the one-string v1_21_9 constructor reference.
 */
package alneto.chatcraft.util


import org.geysermc.mcprotocollib.v1_21_9.protocol.MinecraftProtocol

object Mc1_21_9NameProtocol : Function1<String, MinecraftProtocol> by ::MinecraftProtocol
