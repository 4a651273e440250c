/*
 * Supplies what the client takes from its host: raw resources, keyed text, logging, chat-log
 * storage, formatters and protocols per Minecraft version, and crash-reporting hooks.
 */
package alneto.chatcraft.client

import com.github.steveice10.mc.common.MinecraftPacketProtocol
import alneto.chatcraft.util.MinecraftVersions

interface ClientEnvironment {
    val rawResources: RawResources

    fun text(key: ClientText, vararg args: Any?): String
    fun messageFormatter(version: MinecraftVersions): MessageFormatter
    fun log(tag: String, message: String)

    val chatLog: ChatLogStore

    fun createProtocol(version: MinecraftVersions, account: ClientAccount): MinecraftPacketProtocol

    fun recordException(e: Throwable)
    fun setCrashKey(key: String, value: String)
}
