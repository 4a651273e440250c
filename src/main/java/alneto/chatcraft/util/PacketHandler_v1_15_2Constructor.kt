/*
 * Exposes the PacketHandler_v1_15_2 constructor as one shared, stateless three-argument function
 * object that takes the client, a list of Mod entries and the raw resources, in that order.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.common.Mod
import kotlin.jvm.internal.FunctionReferenceImpl
import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_15_2

/**
 * The arity 3 matches the three parameters of invoke, and the owner class is the handler being
 * built.
 */
internal object PacketHandler_v1_15_2Constructor : FunctionReferenceImpl(
    3,
    PacketHandler_v1_15_2::class.java,
    "<init>",
    "<init>(Lmattecarra/chatcraft/client/MinecraftClient;Ljava/util/List;Lmattecarra/chatcraft/client/RawResources;)V",
    0
),
    Function3<MinecraftClient, MutableList<out Mod>, RawResources, Any?>
{
    /**
     * Each call builds a new handler, and the return type is narrower than the declared Any?
     * result.
     */
    override fun invoke(
        p1: MinecraftClient,
        p2: MutableList<out Mod>,
        p3: RawResources
    ): PacketHandler_v1_15_2 = PacketHandler_v1_15_2(p1, p2, p3)

}
