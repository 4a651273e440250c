/*
 * Exposes the 26.3 MinecraftProtocol constructor that takes a profile and a token as a function,
 * with a non-null profile and a token that may be null.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile
import org.geysermc.mcprotocollib.v26_3.protocol.MinecraftProtocol

internal object Mc26_3ProfileProtocol : (GameProfile, String?) -> MinecraftProtocol {
    override fun invoke(profile: GameProfile, accessToken: String?): MinecraftProtocol {
        return MinecraftProtocol(profile, accessToken)
    }
}
