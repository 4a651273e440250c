package alneto.chatcraft.console

import alneto.chatcraft.client.ClientAccount
import alneto.chatcraft.util.MinecraftVersions
import com.github.steveice10.mc.common.MinecraftPacketProtocol

/**
 * The one place where the console builds a session's protocol ([ClientEnvironment.createProtocol]
 * hands over to it). Only offline accounts for now; a premium factory (profile + access token)
 * is another implementation passed to [ConsoleEnvironment].
 */
fun interface ProtocolFactory {
    fun create(version: MinecraftVersions, account: ClientAccount): MinecraftPacketProtocol
}

/** Offline (cracked) accounts: the protocol only knows the username. */
object OfflineProtocols : ProtocolFactory {
    override fun create(version: MinecraftVersions, account: ClientAccount): MinecraftPacketProtocol =
        version.createProtocol(account.username)
}
