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

fun v1_7PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions1(client, mods, resources)
fun v1_7PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions2(profile, accessToken)
fun v1_7OfflinceProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions3(username)

fun v1_7_7PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = packetHandlerV1_7_7(client, mods, resources)
fun v1_7_7PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = protocolWithProfileV1_7_7(profile, accessToken)
fun v1_7_7OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftProtocol_v1_7_7StringConstructor(username)

fun v1_8PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = PacketHandler_v1_8Constructor(client, mods.toMutableList(), resources)
fun v1_8PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions8(profile, accessToken)
fun v1_8OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions9(username)

fun v1_9PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions10(client, mods, resources)
fun v1_9PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions11(profile, accessToken)
fun v1_9OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions12(username)

fun v1_9_2PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions13(client, mods, resources)
fun v1_9_2PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions14(profile, accessToken)
fun v1_9_2OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions15(username)

fun v1_9_4PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc194Handler(client, mods, resources)
fun v1_9_4PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc194ProfileProtocol(profile, accessToken)
fun v1_9_4OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions18(username)

fun v1_10PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions19(client, mods, resources)
fun v1_10PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions20(profile, accessToken)
fun v1_10OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions21(username)

fun v1_11PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions22(client, mods, resources)
fun v1_11PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions23(profile, accessToken)
fun v1_11OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions24(username)

fun v1_11_2PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions25(client, mods, resources)
fun v1_11_2PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions26(profile, accessToken)
fun v1_11_2OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions27(username)

fun v1_12PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions28(client, mods, resources)
fun v1_12PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions29(profile, accessToken)
fun v1_12OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions30(username)

fun v1_12_1PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions31(client, mods, resources)
fun v1_12_1PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions32(profile, accessToken)
fun v1_12_1OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions33(username)

fun v1_12_2PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions34(client, mods, resources)
fun v1_12_2PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions35(profile, accessToken)
fun v1_12_2OfflineProtocol(username: String): MinecraftPacketProtocol = protocolFromNameV1_12_2(username)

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

fun v1_16_1PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = PacketHandler_v1_16_1Constructor(client, mods.toMutableList(), resources)
fun v1_16_1PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions74(profile, accessToken)
fun v1_16_1OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions75(username)

fun v1_16_2PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions76(client, mods, resources)
fun v1_16_2PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions77(profile, accessToken)
fun v1_16_2OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions78(username)

fun v1_16_3PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions79(client, mods, resources)
fun v1_16_3PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions80(profile, accessToken)
fun v1_16_3OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions81(username)

fun v1_16_4PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions82(client, mods, resources)
fun v1_16_4PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions83(profile, accessToken)
fun v1_16_4OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions84(username)

fun v1_16_5PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions85(client, mods, resources)
fun v1_16_5PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions86(profile, accessToken)
fun v1_16_5OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions87(username)

fun v1_17PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions88(client, mods, resources)
fun v1_17PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions89(profile, accessToken)
fun v1_17OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions90(username)

fun v1_17_1PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions91(client, mods, resources)
fun v1_17_1PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions92(profile, accessToken)
fun v1_17_1OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions93(username)

fun v1_18PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = PacketHandlerV118Factory(client, mods, resources)
fun v1_18PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftProtocolV118ProfileFactory(profile, accessToken)
fun v1_18OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftProtocolV118NameFactory(username)

fun v1_18_1PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = PacketHandlerV1181Factory(client, mods, resources)
fun v1_18_1PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftProtocolV1181ProfileFactory(profile, accessToken)
fun v1_18_1OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftProtocolV1181NameFactory(username)

fun v1_18_2PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions100(client, mods, resources)
fun v1_18_2PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions101(profile, accessToken)
fun v1_18_2OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions102(username)

fun v1_19PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions103(client, mods, resources)
fun v1_19PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions104(profile, accessToken)
fun v1_19OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions105(username)

fun v1_19_1PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions106(client, mods, resources)
fun v1_19_1PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions107(profile, accessToken)
fun v1_19_1OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions108(username)

fun v1_19_2PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions109(client, mods, resources)
fun v1_19_2PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions110(profile, accessToken)
fun v1_19_2OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions111(username)

fun v1_19_3PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions112(client, mods, resources)
fun v1_19_3PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions113(profile, accessToken)
fun v1_19_3OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions114(username)

fun v1_19_4PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions115(client, mods, resources)
fun v1_19_4PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions116(profile, accessToken)
fun v1_19_4OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions117(username)

fun v1_20PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions118(client, mods, resources)
fun v1_20PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions119(profile, accessToken)
fun v1_20OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions120(username)

fun v1_20_4PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions121(client, mods, resources)
fun v1_20_4PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions122(profile, accessToken)
fun v1_20_4OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions123(username)

fun v1_20_6PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions124(client, mods, resources)
fun v1_20_6PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions125(profile, accessToken)
fun v1_20_6OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions126(username)

fun v1_21PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions127(client, mods, resources)
fun v1_21PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions128(profile, accessToken)
fun v1_21OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions129(username)

fun v1_21_1PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions130(client, mods, resources)
fun v1_21_1PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions131(profile, accessToken)
fun v1_21_1OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions132(username)

fun v1_21_2PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions133(client, mods, resources)
fun v1_21_2PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions134(profile, accessToken)
fun v1_21_2OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions135(username)

fun v1_21_3PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions136(client, mods, resources)
fun v1_21_3PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions137(profile, accessToken)
fun v1_21_3OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions138(username)

fun v1_21_4PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions139(client, mods, resources)
fun v1_21_4PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions140(profile, accessToken)
fun v1_21_4OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions141(username)

fun v1_21_5PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions142(client, mods, resources)
fun v1_21_5PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions143(profile, accessToken)
fun v1_21_5OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions144(username)

fun v1_21_6PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions145(client, mods, resources)
fun v1_21_6PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions146(profile, accessToken)
fun v1_21_6OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions147(username)

fun v1_21_7PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions148(client, mods, resources)
fun v1_21_7PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions149(profile, accessToken)
fun v1_21_7OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions150(username)

fun v1_21_8PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = MinecraftVersions151(client, mods, resources)
fun v1_21_8PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1217ProfileProtocol(profile, accessToken)
fun v1_21_8OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1217NameProtocol(username)

fun v1_21_9PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1219HandlerFirst(client, mods, resources)
fun v1_21_9PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1219ProfileProtocolFirst(profile, accessToken)
fun v1_21_9OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1219NameProtocolFirst(username)

fun v1_21_10PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc1219HandlerSecond(client, mods, resources)
fun v1_21_10PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc1219ProfileProtocolSecond(profile, accessToken)
fun v1_21_10OfflineProtocol(username: String): MinecraftPacketProtocol = Mc1219NameProtocolSecond(username)

fun v1_21_11PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc12111Handler(client, mods, resources)
fun v1_21_11PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc12111ProfileProtocol(profile, accessToken)
fun v1_21_11OfflineProtocol(username: String): MinecraftPacketProtocol = Mc12111NameProtocol(username)

fun v26_1PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc26_1Handler(client, mods, resources)
fun v26_1PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc26_1ProfileProtocol(profile, accessToken)
fun v26_1OfflineProtocol(username: String): MinecraftPacketProtocol = Mc26_1NameProtocol(username)

fun v26_2PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc26_2Handler(client, mods, resources)
fun v26_2PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = Mc26_2ProfileProtocol(profile, accessToken)
fun v26_2OfflineProtocol(username: String): MinecraftPacketProtocol = Mc26_2NameProtocol(username)

fun v26_3PacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler = Mc26_3Handler(client, mods, resources)
fun v26_3PremiumProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol = MinecraftVersions170(profile, accessToken)
fun v26_3OfflineProtocol(username: String): MinecraftPacketProtocol = MinecraftVersions171(username)
