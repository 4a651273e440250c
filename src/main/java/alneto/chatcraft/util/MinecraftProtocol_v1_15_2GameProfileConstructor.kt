/*
 * Exposes the 1.15.2 MinecraftProtocol constructor that takes a GameProfile and a string as one
 * shared, stateless two-argument function object.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.v1_15_2.protocol.MinecraftProtocol
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity 2, the owner class and the descriptor all name the same constructor that invoke calls.
 */
internal object MinecraftProtocol_v1_15_2GameProfileConstructor : FunctionReferenceImpl(
    2,
    MinecraftProtocol::class.java,
    "<init>",
    "<init>(Lcom/github/steveice10/mc/auth/data/GameProfile;Ljava/lang/String;)V",
    0
),
    Function2<GameProfile, String, Any?>
{
    /**
     * Each call builds a new protocol, and the return type is narrower than the declared Any?
     * result.
     */
    override fun invoke(p1: GameProfile, p2: String): MinecraftProtocol = MinecraftProtocol(p1, p2)

}
