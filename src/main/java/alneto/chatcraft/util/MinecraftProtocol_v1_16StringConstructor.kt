/*
 * Exposes the 1.16 MinecraftProtocol constructor that takes a single string as one shared,
 * stateless function object.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.v1_16.protocol.MinecraftProtocol
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 matches the single string parameter of invoke.
 */
internal object MinecraftProtocol_v1_16StringConstructor : FunctionReferenceImpl(
    1,
    MinecraftProtocol::class.java,
    "<init>",
    "<init>(Ljava/lang/String;)V",
    0
),
    Function1<String, Any?>
{
    override fun invoke(p1: String): MinecraftProtocol = MinecraftProtocol(p1)

}
