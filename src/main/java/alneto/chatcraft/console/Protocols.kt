package alneto.chatcraft.console

import alneto.chatcraft.client.ClientAccount
import alneto.chatcraft.exception.MicrosoftTokenExpired
import alneto.chatcraft.util.MinecraftVersions
import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.auth.util.UUIDSerializer
import com.github.steveice10.mc.common.MinecraftPacketProtocol
import java.time.Instant

/**
 * The one place where the console builds a session's protocol ([ClientEnvironment.createProtocol]
 * hands over to it): [OfflineProtocols], or [PremiumProtocols] after a Microsoft sign-in.
 */
fun interface ProtocolFactory {
    fun create(version: MinecraftVersions, account: ClientAccount): MinecraftPacketProtocol
}

/** Offline (cracked) accounts: the protocol only knows the username. */
object OfflineProtocols : ProtocolFactory {
    override fun create(version: MinecraftVersions, account: ClientAccount): MinecraftPacketProtocol =
        version.createProtocol(account.username)
}

/**
 * Premium accounts ([account], from [signInMicrosoft]): the protocol carries the profile and the
 * Minecraft [accessToken], which the server checks. Once the token has reached [expiresAt] every
 * new connection fails with [MicrosoftTokenExpired]: the session ends (no reconnect), and a new
 * start signs in again.
 */
class PremiumProtocols(
    val account: ClientAccount,
    private val accessToken: String,
    val expiresAt: Instant
) : ProtocolFactory {
    override fun create(version: MinecraftVersions, account: ClientAccount): MinecraftPacketProtocol {
        if (!Instant.now().isBefore(expiresAt)) throw MicrosoftTokenExpired(null)
        val uuid = UUIDSerializer.fromString(requireNotNull(account.uuid) { "a premium account needs its uuid" })
        return version.createProtocol(GameProfile(uuid, account.username), accessToken)
    }
}
