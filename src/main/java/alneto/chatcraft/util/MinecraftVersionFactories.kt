/*
 * Maps each supported game version to three top-level factories. One builds a packet handler from
 * a client, a mod list and raw resources. One builds an online protocol from a game profile and an
 * access token. One builds an offline protocol from a username. Every function here only forwards
 * its arguments, in the order received, to a per-version callable, and widens the result to
 * BasePacketHandler or MinecraftPacketProtocol so callers can treat every version's results alike.
 * No state is kept at file level, and the functions need no particular call order.
 */
package alneto.chatcraft.util

import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.client.protocolHandlers.*
import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.common.MinecraftPacketProtocol
import com.github.steveice10.mc.common.Mod

// The factories MinecraftVersions names for each version, bound to the objects in this package
// that build the handler and the protocols.

fun v1_7PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_7Handler(client, mods, resources)
/**
 * Mc1_7ProfileProtocol accepts a nullable profile and token. This signature makes both non-null,
 * so this path always hands the v1_7 constructor real values, never null.
 */
fun v1_7PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_7ProfileProtocol(profile, accessToken)
/**
 * Mc1_7NameProtocol accepts String?, and the non-null username is a valid argument for it. The
 * name reaches the v1_7 single-string constructor unchanged.
 */
fun v1_7OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_7NameProtocol(username)

/**
 * From 1_7_7 the targets are separate callables. Each argument is passed on in client, mods,
 * resources order, and callers see the returned value only as BasePacketHandler.
 */
fun v1_7_7PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = packetHandlerV1_7_7(client, mods, resources)
/**
 * The profile and token pass through unchanged. The declared return type means the compiler only
 * accepts a target whose result is a MinecraftPacketProtocol.
 */
fun v1_7_7PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = protocolWithProfileV1_7_7(profile, accessToken)
/**
 * The username goes to the 1_7_7 name-only callable as given, with no trimming or checking here.
 */
fun v1_7_7OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftProtocol_v1_7_7StringConstructor(username)

/**
 * toMutableList builds a new list with the same elements in the same order, so three mods become a
 * separate three-element MutableList. Changes the handler makes to its list do not touch the
 * caller's list, and the caller's later changes do not reach the handler. The handler factories
 * for 1_14_3 through 1_16_1 below use the same copy.
 */
fun v1_8PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = PacketHandler_v1_8Constructor(client, mods.toMutableList(), resources)
/**
 * Mc1_8ProfileProtocol names its second parameter clientToken. The value given to it is this
 * function's accessToken, passed unchanged to the v1_8 two-argument constructor.
 */
fun v1_8PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_8ProfileProtocol(profile, accessToken)
/**
 * Mc1_8NameProtocol is a public object taking String?. Only a non-null name can arrive from this
 * signature.
 */
fun v1_8OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_8NameProtocol(username)

/**
 * Mc1_9Handler is a stateless object, so two calls with the same client give two separate
 * PacketHandler_v1_9 instances. Unlike 1_8, the caller's mod list is passed as is, without a copy.
 */
fun v1_9PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_9Handler(client, mods, resources)
/**
 * Mc1_9ProfileProtocol's nullable profile and token parameters are always filled with non-null
 * values on this path.
 */
fun v1_9PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_9ProfileProtocol(profile, accessToken)
/**
 * Mc1_9NameProtocol is a property holding a constructor reference rather than an object. The call
 * syntax is the same, and the name goes straight to the v1_9 single-string constructor.
 */
fun v1_9OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_9NameProtocol(username)

/**
 * Mc1_9_2Handler is likewise a constructor reference stored in a val. This call therefore builds
 * PacketHandler_v1_9_2 directly from the three arguments, one new instance per call.
 */
fun v1_9_2PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_9_2Handler(client, mods, resources)
/**
 * Mc1_9_2ProfileProtocol would forward a null profile, but this parameter is non-null, so the
 * v1_9_2 constructor always gets a profile from here.
 */
fun v1_9_2PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_9_2ProfileProtocol(profile, accessToken)
/**
 * Mc1_9_2NameProtocol passes the username to the v1_9_2 constructor unchanged.
 */
fun v1_9_2OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_9_2NameProtocol(username)

/**
 * The handler and premium factories for 1_9_4 go through Mc194Handler and Mc194ProfileProtocol.
 * The offline factory below uses Mc1_9_4NameProtocol instead, which builds the v1_9_4 protocol
 * from the name.
 */
fun v1_9_4PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc194Handler(client, mods, resources)
fun v1_9_4PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc194ProfileProtocol(profile, accessToken)
/**
 * Mc1_9_4NameProtocol takes String?, so the non-null username fits. Each call returns a new v1_9_4
 * protocol.
 */
fun v1_9_4OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_9_4NameProtocol(username)

/**
 * From 1_10 through 1_12_2 each version keeps the same three-call shape. Only the per-version
 * target names change, and every argument is forwarded unchanged.
 */
fun v1_10PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_10Handler(client, mods, resources)
fun v1_10PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_10ProfileProtocol(profile, accessToken)
fun v1_10OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_10NameProtocol(username)

fun v1_11PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_11Handler(client, mods, resources)
fun v1_11PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_11ProfileProtocol(profile, accessToken)
fun v1_11OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_11NameProtocol(username)

fun v1_11_2PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_11_2Handler(client, mods, resources)
fun v1_11_2PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_11_2ProfileProtocol(profile, accessToken)
fun v1_11_2OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_11_2NameProtocol(username)

fun v1_12PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_12Handler(client, mods, resources)
fun v1_12PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_12ProfileProtocol(profile, accessToken)
fun v1_12OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_12NameProtocol(username)

fun v1_12_1PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_12_1Handler(client, mods, resources)
fun v1_12_1PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_12_1ProfileProtocol(profile, accessToken)
fun v1_12_1OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_12_1NameProtocol(username)

fun v1_12_2PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_12_2Handler(client, mods, resources)
fun v1_12_2PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_12_2ProfileProtocol(profile, accessToken)
/**
 * The offline factory for 1_12_2 calls protocolFromNameV1_12_2, while its handler and premium
 * factories use Mc1_12_2 names. Only the target differs; the username still passes through
 * unchanged.
 */
fun v1_12_2OfflineProtocol(username: String): MinecraftPacketProtocol = protocolFromNameV1_12_2(username)

/**
 * 1_13 through 1_14_2 route through lower camel-case callables with the version in their name. The
 * argument order and the widening of the result match the factories above.
 */
fun v1_13PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = packetHandlerV1_13(client, mods, resources)
fun v1_13PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = protocolWithProfileV1_13(profile, accessToken)
fun v1_13OfflineProtocol(username: String): MinecraftPacketProtocol = protocolFromNameV1_13(username)

fun v1_13_1PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = packetHandlerV1_13_1(client, mods, resources)
fun v1_13_1PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = protocolWithProfileV1_13_1(profile, accessToken)
fun v1_13_1OfflineProtocol(username: String): MinecraftPacketProtocol = protocolFromNameV1_13_1(username)

fun v1_13_2PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = packetHandlerV1_13_2(client, mods, resources)
fun v1_13_2PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = protocolWithProfileV1_13_2(profile, accessToken)
fun v1_13_2OfflineProtocol(username: String): MinecraftPacketProtocol = protocolFromNameV1_13_2(username)

fun v1_14PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = packetHandlerV1_14(client, mods, resources)
fun v1_14PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = protocolWithProfileV1_14(profile, accessToken)
fun v1_14OfflineProtocol(username: String): MinecraftPacketProtocol = protocolFromNameV1_14(username)

fun v1_14_1PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = packetHandlerV1_14_1(client, mods, resources)
fun v1_14_1PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = protocolWithProfileV1_14_1(profile, accessToken)
fun v1_14_1OfflineProtocol(username: String): MinecraftPacketProtocol = protocolFromNameV1_14_1(username)

fun v1_14_2PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = packetHandlerV1_14_2(client, mods, resources)
fun v1_14_2PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = protocolWithProfileV1_14_2(profile, accessToken)
fun v1_14_2OfflineProtocol(username: String): MinecraftPacketProtocol = protocolFromNameV1_14_2(username)

/**
 * As for 1_8, the handler receives a copy of the mod list. The two protocol factories call
 * per-version constructor callables with the profile and token, or the username, unchanged.
 */
fun v1_14_3PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = PacketHandler_v1_14_3Constructor(client, mods.toMutableList(), resources)
fun v1_14_3PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftProtocol_v1_14_3GameProfileConstructor(profile, accessToken)
fun v1_14_3OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftProtocol_v1_14_3StringConstructor(username)

fun v1_14_4PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = PacketHandler_v1_14_4Constructor(client, mods.toMutableList(), resources)
fun v1_14_4PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftProtocol_v1_14_4GameProfileConstructor(profile, accessToken)
fun v1_14_4OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftProtocol_v1_14_4StringConstructor(username)

fun v1_15PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = PacketHandler_v1_15Constructor(client, mods.toMutableList(), resources)
fun v1_15PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftProtocol_v1_15GameProfileConstructor(profile, accessToken)
fun v1_15OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftProtocol_v1_15StringConstructor(username)

fun v1_15_1PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = PacketHandler_v1_15_1Constructor(client, mods.toMutableList(), resources)
fun v1_15_1PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftProtocol_v1_15_1GameProfileConstructor(profile, accessToken)
fun v1_15_1OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftProtocol_v1_15_1StringConstructor(username)

fun v1_15_2PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = PacketHandler_v1_15_2Constructor(client, mods.toMutableList(), resources)
fun v1_15_2PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftProtocol_v1_15_2GameProfileConstructor(profile, accessToken)
fun v1_15_2OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftProtocol_v1_15_2StringConstructor(username)

fun v1_16PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = PacketHandler_v1_16Constructor(client, mods.toMutableList(), resources)
fun v1_16PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftProtocol_v1_16GameProfileConstructor(profile, accessToken)
fun v1_16OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftProtocol_v1_16StringConstructor(username)

/**
 * 1_16_1 is the last version whose handler receives a copied mod list. Its protocol factories
 * switch to the Mc1_16_1 callables.
 */
fun v1_16_1PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = PacketHandler_v1_16_1Constructor(client, mods.toMutableList(), resources)
fun v1_16_1PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_16_1ProfileProtocol(profile, accessToken)
fun v1_16_1OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_16_1NameProtocol(username)

/**
 * From 1_16_2 on, every handler factory in this file receives the caller's mod list itself rather
 * than a copy.
 */
fun v1_16_2PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_16_2Handler(client, mods, resources)
fun v1_16_2PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_16_2ProfileProtocol(profile, accessToken)
fun v1_16_2OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_16_2NameProtocol(username)

fun v1_16_3PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_16_3Handler(client, mods, resources)
fun v1_16_3PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_16_3ProfileProtocol(profile, accessToken)
fun v1_16_3OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_16_3NameProtocol(username)

fun v1_16_4PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_16_4Handler(client, mods, resources)
fun v1_16_4PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_16_4ProfileProtocol(profile, accessToken)
fun v1_16_4OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_16_4NameProtocol(username)

fun v1_16_5PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_16_5Handler(client, mods, resources)
fun v1_16_5PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_16_5ProfileProtocol(profile, accessToken)
fun v1_16_5OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_16_5NameProtocol(username)

fun v1_17PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_17Handler(client, mods, resources)
fun v1_17PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_17ProfileProtocol(profile, accessToken)
fun v1_17OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_17NameProtocol(username)

fun v1_17_1PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_17_1Handler(client, mods, resources)
fun v1_17_1PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_17_1ProfileProtocol(profile, accessToken)
fun v1_17_1OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_17_1NameProtocol(username)

/**
 * 1_18 and 1_18_1 route through callables whose names end in Factory. The forwarding and the
 * result widening are the same as for the other versions.
 */
fun v1_18PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = PacketHandlerV118Factory(client, mods, resources)
fun v1_18PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftProtocolV118ProfileFactory(profile, accessToken)
fun v1_18OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftProtocolV118NameFactory(username)

fun v1_18_1PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = PacketHandlerV1181Factory(client, mods, resources)
fun v1_18_1PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftProtocolV1181ProfileFactory(profile, accessToken)
fun v1_18_1OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftProtocolV1181NameFactory(username)

/**
 * From 1_18_2 the targets return to the Mc-prefixed naming. Each of the three calls still forwards
 * its arguments in order.
 */
fun v1_18_2PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_18_2Handler(client, mods, resources)
fun v1_18_2PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_18_2ProfileProtocol(profile, accessToken)
fun v1_18_2OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_18_2NameProtocol(username)

fun v1_19PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_19Handler(client, mods, resources)
fun v1_19PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_19ProfileProtocol(profile, accessToken)
fun v1_19OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_19NameProtocol(username)

fun v1_19_1PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_19_1Handler(client, mods, resources)
fun v1_19_1PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_19_1ProfileProtocol(profile, accessToken)
fun v1_19_1OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_19_1NameProtocol(username)

fun v1_19_2PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_19_2Handler(client, mods, resources)
fun v1_19_2PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_19_2ProfileProtocol(profile, accessToken)
fun v1_19_2OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_19_2NameProtocol(username)

fun v1_19_3PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_19_3Handler(client, mods, resources)
fun v1_19_3PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_19_3ProfileProtocol(profile, accessToken)
fun v1_19_3OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_19_3NameProtocol(username)

fun v1_19_4PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_19_4Handler(client, mods, resources)
fun v1_19_4PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_19_4ProfileProtocol(profile, accessToken)
fun v1_19_4OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_19_4NameProtocol(username)

fun v1_20PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_20Handler(client, mods, resources)
fun v1_20PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_20ProfileProtocol(profile, accessToken)
fun v1_20OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_20NameProtocol(username)

fun v1_20_4PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_20_4Handler(client, mods, resources)
fun v1_20_4PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_20_4ProfileProtocol(profile, accessToken)
fun v1_20_4OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_20_4NameProtocol(username)

fun v1_20_6PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_20_6Handler(client, mods, resources)
fun v1_20_6PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_20_6ProfileProtocol(profile, accessToken)
fun v1_20_6OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_20_6NameProtocol(username)

fun v1_21PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_21Handler(client, mods, resources)
fun v1_21PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_21ProfileProtocol(profile, accessToken)
fun v1_21OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_21NameProtocol(username)

fun v1_21_1PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_21_1Handler(client, mods, resources)
fun v1_21_1PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_21_1ProfileProtocol(profile, accessToken)
fun v1_21_1OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_21_1NameProtocol(username)

fun v1_21_2PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_21_2Handler(client, mods, resources)
fun v1_21_2PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_21_2ProfileProtocol(profile, accessToken)
fun v1_21_2OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_21_2NameProtocol(username)

fun v1_21_3PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_21_3Handler(client, mods, resources)
fun v1_21_3PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_21_3ProfileProtocol(profile, accessToken)
fun v1_21_3OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_21_3NameProtocol(username)

fun v1_21_4PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_21_4Handler(client, mods, resources)
fun v1_21_4PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_21_4ProfileProtocol(profile, accessToken)
fun v1_21_4OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_21_4NameProtocol(username)

/**
 * Mc1_21_5Handler constructs a new PacketHandler_v1_21_5 from these three arguments. This function
 * returns it widened to BasePacketHandler.
 */
fun v1_21_5PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_21_5Handler(client, mods, resources)
/**
 * The v1_21_5 target requires a non-null GameProfile and accepts a nullable second string. This
 * signature supplies both non-null, so the profile requirement always holds here.
 */
fun v1_21_5PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_21_5ProfileProtocol(profile, accessToken)
/**
 * Mc1_21_5NameProtocol requires a non-null String, which this parameter type already guarantees at
 * compile time.
 */
fun v1_21_5OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_21_5NameProtocol(username)

/**
 * 1_21_6 and 1_21_7 use objects shaped like those for 1_21_5. Each is bound to its own version's
 * handler class and protocol class.
 */
fun v1_21_6PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_21_6Handler(client, mods, resources)
fun v1_21_6PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_21_6ProfileProtocol(profile, accessToken)
fun v1_21_6OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_21_6NameProtocol(username)

fun v1_21_7PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_21_7Handler(client, mods, resources)
fun v1_21_7PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_21_7ProfileProtocol(profile, accessToken)
fun v1_21_7OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_21_7NameProtocol(username)

/**
 * Mc1_21_8Handler builds a PacketHandler_v1_21_7, so a 1_21_8 connection gets the same handler
 * class as 1_21_7. Any change to PacketHandler_v1_21_7 affects both versions.
 */
fun v1_21_8PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_21_8Handler(client, mods, resources)
/**
 * The 1_21_8 protocol factories call Mc1217ProfileProtocol and Mc1217NameProtocol, not the
 * Mc1_21_7 objects used for 1_21_7 above. The arguments pass through unchanged.
 */
fun v1_21_8PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1217ProfileProtocol(profile, accessToken)
fun v1_21_8OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1217NameProtocol(username)

/**
 * Mc1_21_9Handler implements Function3 by delegating to the PacketHandler_v1_21_9 constructor
 * reference. Its invoke therefore runs that constructor once per call with client, mods and
 * resources.
 */
fun v1_21_9PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_21_9Handler(client, mods, resources)
/**
 * Mc1_21_9ProfileProtocol delegates Function2 to the v1_21_9 constructor. Its string parameter is
 * nullable, but this path always passes a non-null token.
 */
fun v1_21_9PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_21_9ProfileProtocol(profile, accessToken)
/**
 * Mc1_21_9NameProtocol delegates Function1 to the v1_21_9 name-only constructor in the same way,
 * and returns a new protocol per call.
 */
fun v1_21_9OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_21_9NameProtocol(username)

/**
 * 1_21_10 through 26_2 keep the three-call shape. Each factory forwards its arguments unchanged
 * and widens the result.
 */
fun v1_21_10PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1_21_10Handler(client, mods, resources)
fun v1_21_10PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1_21_10ProfileProtocol(profile, accessToken)
fun v1_21_10OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1_21_10NameProtocol(username)

/**
 * For 1_21_11 the targets carry the Mc12111 prefix without separators. The call shape and argument
 * order are the same as for the other versions.
 */
fun v1_21_11PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc12111Handler(client, mods, resources)
fun v1_21_11PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc12111ProfileProtocol(profile, accessToken)
fun v1_21_11OfflineProtocol(username: String): MinecraftPacketProtocol = Mc12111NameProtocol(username)

/**
 * The 26_x factories follow the same pattern as the 1_x ones. Callers choose them by the function
 * name only, with no shared logic.
 */
fun v26_1PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc26_1Handler(client, mods, resources)
fun v26_1PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc26_1ProfileProtocol(profile, accessToken)
fun v26_1OfflineProtocol(username: String): MinecraftPacketProtocol = Mc26_1NameProtocol(username)

fun v26_2PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc26_2Handler(client, mods, resources)
fun v26_2PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc26_2ProfileProtocol(profile, accessToken)
fun v26_2OfflineProtocol(username: String): MinecraftPacketProtocol = Mc26_2NameProtocol(username)

/**
 * The 26_3 handler factory forwards client, mods and resources, in that order, to Mc26_3Handler.
 */
fun v26_3PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc26_3Handler(client, mods, resources)
/**
 * Mc26_3ProfileProtocol requires a non-null profile and takes a nullable token, like the 1_21_x
 * profile objects shown above. Both values arrive non-null from this signature.
 */
fun v26_3PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc26_3ProfileProtocol(profile, accessToken)
/**
 * Mc26_3NameProtocol takes a non-null String, so the v26_3 constructor receives the username
 * exactly as this function got it.
 */
fun v26_3OfflineProtocol(username: String): MinecraftPacketProtocol = Mc26_3NameProtocol(username)
