/*
 * Maps each supported game release to what a connection needs: a version string with optional
 * aliases, a wire protocol number, factories for a packet handler and for premium or offline
 * protocol objects, a translation resource key, an icon pack URL and an asset index URL. A caller
 * picks a constant, builds a protocol with createProtocol (profile and access token, or bare
 * username) and a handler with createPacketHandler (client, mods, resources). The factory
 * references are private, so outside code reaches them only through those methods. Up to v1_17_1
 * the protocol numbers are literals that never decrease; from v1_18 on each is read from a
 * versioned codec class.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.common.MinecraftPacketProtocol
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_18.protocol.codec.MinecraftCodec

import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.client.exceptions.UnsupportedMinecraftVersion

/**
 * Each constant stores three function references. packetHandlerFactory turns client, mods and
 * resources into a BasePacketHandler. protocolFactoryPremium takes a GameProfile and access token.
 * protocolFactoryOffline takes only a username. protocol is the number compared during the
 * handshake. defaultTranslation and iconPackUrl name shared resources, so several constants often
 * pass the same values. aliases defaults to an empty array; only v1_7, v1_7_7 and v1_9_4 pass one.
 */
enum class MinecraftVersions(val version: String,
                             private val packetHandlerFactory: (MinecraftClient, List<Mod>, RawResources) -> BasePacketHandler,
                             private val protocolFactoryPremium: (GameProfile, String) -> MinecraftPacketProtocol,
                             private val protocolFactoryOffline: (String) -> MinecraftPacketProtocol,
                             val protocol: Int,
                             val defaultTranslation: String,
                             val iconPackUrl: String,
                             val assetIndexUrl: String,
                             val aliases: Array<String> = arrayOf()) {

    /**
     * The aliases let this one constant stand for 1.7.4 and 1.7.2 besides its own 1.7.5. It is the
     * only constant whose asset index points at the legacy index file.
     */
    v1_7("1.7.5", ::v1_7PacketHandler, ::v1_7PremiumProtocol, ::v1_7OfflineProtocol, 4, "translation_v1_7", RESOURCE_PACK_1_7,
            "https://launchermeta.mojang.com/v1/packages/770572e819335b6c0a053f8378ad88eda189fc14/legacy.json", arrayOf("1.7.4", "1.7.2")
    ),
    /**
     * The constant v1_7_7 reports "1.7.10" as its version and covers 1.7.6 through 1.7.9 as
     * aliases, all on protocol 5. Matching on the version string alone would therefore miss those
     * releases unless aliases are checked too.
     */
    v1_7_7("1.7.10", ::v1_7_7PacketHandler, ::v1_7_7PremiumProtocol, ::v1_7_7OfflineProtocol, 5, "translation_v1_7", RESOURCE_PACK_1_7,
            "https://launchermeta.mojang.com/v1/packages/545510a60f526b9aa8a38f9c0bc7a74235d21675/1.7.4.json", arrayOf("1.7.9", "1.7.8", "1.7.7", "1.7.6")
    ),
    /**
     * Protocol jumps from 5 to 47 here; the numbers are the game's own and are not consecutive.
     */
    v1_8("1.8", ::v1_8PacketHandler, ::v1_8PremiumProtocol, ::v1_8OfflineProtocol, 47, "translation_v1_8", RESOURCE_PACK_1_8,
            "https://launchermeta.mojang.com/v1/packages/f6ad102bcaa53b1a58358f16e376d548d44933ec/1.8.json"
    ),
    v1_9("1.9", ::v1_9PacketHandler, ::v1_9PremiumProtocol, ::v1_9OfflineProtocol, 107, "translation_v1_9", RESOURCE_PACK_1_9,
            "https://launchermeta.mojang.com/v1/packages/06cc9a2c5ce504dc712ea2f699e4d645c48416dd/1.9.json"
    ),
    /**
     * v1_9, v1_9_2 and v1_9_4 all pass the same asset index URL and RESOURCE_PACK_1_9, and differ
     * only in handler, protocol factories and protocol number (107, 109, 110).
     */
    v1_9_2("1.9.2", ::v1_9_2PacketHandler, ::v1_9_2PremiumProtocol, ::v1_9_2OfflineProtocol, 109, "translation_v1_9", RESOURCE_PACK_1_9,
            "https://launchermeta.mojang.com/v1/packages/06cc9a2c5ce504dc712ea2f699e4d645c48416dd/1.9.json"
    ),
    /**
     * The alias "1.9.3" has no constant of its own, so it resolves to this entry with protocol
     * 110.
     */
    v1_9_4("1.9.4", ::v1_9_4PacketHandler, ::v1_9_4PremiumProtocol, ::v1_9_4OfflineProtocol, 110, "translation_v1_9", RESOURCE_PACK_1_9,
            "https://launchermeta.mojang.com/v1/packages/06cc9a2c5ce504dc712ea2f699e4d645c48416dd/1.9.json", arrayOf("1.9.3")
    ),
    v1_10("1.10", ::v1_10PacketHandler, ::v1_10PremiumProtocol, ::v1_10OfflineProtocol, 210, "translation_v1_10", RESOURCE_PACK_1_10,
            "https://launchermeta.mojang.com/v1/packages/1899dc341679632a513470aeb3daf6d8bd154550/1.10.json"
    ),
    v1_11("1.11", ::v1_11PacketHandler, ::v1_11PremiumProtocol, ::v1_11OfflineProtocol, 315, "translation_v1_11", RESOURCE_PACK_1_11,
            "https://launchermeta.mojang.com/v1/packages/4fa7f939c7e9902e6c674ad1d00358f8c08d7b8e/1.11.json"
    ),
    v1_11_2("1.11.2", ::v1_11_2PacketHandler, ::v1_11_2PremiumProtocol, ::v1_11_2OfflineProtocol, 316, "translation_v1_11", RESOURCE_PACK_1_11,
            "https://launchermeta.mojang.com/v1/packages/4fa7f939c7e9902e6c674ad1d00358f8c08d7b8e/1.11.json"
    ),
    v1_12("1.12", ::v1_12PacketHandler, ::v1_12PremiumProtocol, ::v1_12OfflineProtocol, 335, "translation_v1_12", RESOURCE_PACK_1_12,
            "https://launchermeta.mojang.com/mc/assets/1.12/67e29e024e664064c1f04c728604f83c24cbc218/1.12.json"
    ),
    v1_12_1("1.12.1", ::v1_12_1PacketHandler, ::v1_12_1PremiumProtocol, ::v1_12_1OfflineProtocol, 338, "translation_v1_12", RESOURCE_PACK_1_12,
            "https://launchermeta.mojang.com/mc/assets/1.12/67e29e024e664064c1f04c728604f83c24cbc218/1.12.json"
    ),
    v1_12_2("1.12.2", ::v1_12_2PacketHandler, ::v1_12_2PremiumProtocol, ::v1_12_2OfflineProtocol, 340, "translation_v1_12", RESOURCE_PACK_1_12,
            "https://launchermeta.mojang.com/mc/assets/1.12/67e29e024e664064c1f04c728604f83c24cbc218/1.12.json"
    ),
    v1_13("1.13", ::v1_13PacketHandler, ::v1_13PremiumProtocol, ::v1_13OfflineProtocol, 393, "translation_v1_13", RESOURCE_PACK_1_13,
            "https://launchermeta.mojang.com/v1/packages/23981354446ddc141dcf03cc4bfa6b2a9492aa90/1.13.json"
    ),
    v1_13_1("1.13.1", ::v1_13_1PacketHandler, ::v1_13_1PremiumProtocol, ::v1_13_1OfflineProtocol, 401, "translation_v1_13", RESOURCE_PACK_1_13,
            "https://launchermeta.mojang.com/v1/packages/23981354446ddc141dcf03cc4bfa6b2a9492aa90/1.13.json"
    ),
    /**
     * Shares RESOURCE_PACK_1_13 and the asset index with 1.13 and 1.13.1, but loads its own
     * translation_v1_13_2 key.
     */
    v1_13_2("1.13.2", ::v1_13_2PacketHandler, ::v1_13_2PremiumProtocol, ::v1_13_2OfflineProtocol, 404, "translation_v1_13_2", RESOURCE_PACK_1_13,
            "https://launchermeta.mojang.com/v1/packages/23981354446ddc141dcf03cc4bfa6b2a9492aa90/1.13.json"
    ),
    v1_14("1.14", ::v1_14PacketHandler, ::v1_14PremiumProtocol, ::v1_14OfflineProtocol, 477, "translation_v1_14", RESOURCE_PACK_1_14,
            "https://launchermeta.mojang.com/v1/packages/d6c94fad4f7a03a8e46083c023926515fc0e551e/1.14.json"
    ),
    v1_14_1("1.14.1", ::v1_14_1PacketHandler, ::v1_14_1PremiumProtocol, ::v1_14_1OfflineProtocol, 480, "translation_v1_14", RESOURCE_PACK_1_14,
            "https://launchermeta.mojang.com/v1/packages/d6c94fad4f7a03a8e46083c023926515fc0e551e/1.14.json"
    ),
    v1_14_2("1.14.2", ::v1_14_2PacketHandler, ::v1_14_2PremiumProtocol, ::v1_14_2OfflineProtocol, 485, "translation_v1_14", RESOURCE_PACK_1_14,
            "https://launchermeta.mojang.com/v1/packages/d6c94fad4f7a03a8e46083c023926515fc0e551e/1.14.json"
    ),
    v1_14_3("1.14.3", ::v1_14_3PacketHandler, ::v1_14_3PremiumProtocol, ::v1_14_3OfflineProtocol, 490, "translation_v1_14", RESOURCE_PACK_1_14,
            "https://launchermeta.mojang.com/v1/packages/d6c94fad4f7a03a8e46083c023926515fc0e551e/1.14.json"
    ),
    v1_14_4("1.14.4", ::v1_14_4PacketHandler, ::v1_14_4PremiumProtocol, ::v1_14_4OfflineProtocol, 498, "translation_v1_14_4", RESOURCE_PACK_1_14,
            "https://launchermeta.mojang.com/v1/packages/d6c94fad4f7a03a8e46083c023926515fc0e551e/1.14.json"
    ),
    /**
     * v1_15 and v1_15_1 reuse translation_v1_14_4; only v1_15_2 switches to translation_v1_15_2.
     */
    v1_15("1.15", ::v1_15PacketHandler, ::v1_15PremiumProtocol, ::v1_15OfflineProtocol, 573, "translation_v1_14_4", RESOURCE_PACK_1_15,
            "https://launchermeta.mojang.com/v1/packages/e8016c24200e6dd1b9001ec5204d4332bae24c38/1.15.json"
    ),
    v1_15_1("1.15.1", ::v1_15_1PacketHandler, ::v1_15_1PremiumProtocol, ::v1_15_1OfflineProtocol, 575, "translation_v1_14_4", RESOURCE_PACK_1_15,
            "https://launchermeta.mojang.com/v1/packages/e8016c24200e6dd1b9001ec5204d4332bae24c38/1.15.json"
    ),
    v1_15_2("1.15.2", ::v1_15_2PacketHandler, ::v1_15_2PremiumProtocol, ::v1_15_2OfflineProtocol, 578, "translation_v1_15_2", RESOURCE_PACK_1_15,
            "https://launchermeta.mojang.com/v1/packages/e8016c24200e6dd1b9001ec5204d4332bae24c38/1.15.json"
    ),
    /**
     * All six 1.16.x constants load translation_v1_16_1, including v1_16 itself.
     */
    v1_16("1.16", ::v1_16PacketHandler, ::v1_16PremiumProtocol, ::v1_16OfflineProtocol, 735, "translation_v1_16_1", RESOURCE_PACK_1_16,
            "https://launchermeta.mojang.com/v1/packages/99dd5c579f767ef18071b1a0a698cdc9b7b5561e/1.16.json"
    ),
    v1_16_1("1.16.1", ::v1_16_1PacketHandler, ::v1_16_1PremiumProtocol, ::v1_16_1OfflineProtocol, 736, "translation_v1_16_1", RESOURCE_PACK_1_16,
            "https://launchermeta.mojang.com/v1/packages/99dd5c579f767ef18071b1a0a698cdc9b7b5561e/1.16.json"
    ),
    v1_16_2("1.16.2", ::v1_16_2PacketHandler, ::v1_16_2PremiumProtocol, ::v1_16_2OfflineProtocol, 751, "translation_v1_16_1", RESOURCE_PACK_1_16,
            "https://launchermeta.mojang.com/v1/packages/99dd5c579f767ef18071b1a0a698cdc9b7b5561e/1.16.json"
    ),
    v1_16_3("1.16.3", ::v1_16_3PacketHandler, ::v1_16_3PremiumProtocol, ::v1_16_3OfflineProtocol, 753, "translation_v1_16_1", RESOURCE_PACK_1_16,
            "https://launchermeta.mojang.com/v1/packages/99dd5c579f767ef18071b1a0a698cdc9b7b5561e/1.16.json"
    ),
    v1_16_4("1.16.4", ::v1_16_4PacketHandler, ::v1_16_4PremiumProtocol, ::v1_16_4OfflineProtocol, 754, "translation_v1_16_1", RESOURCE_PACK_1_16,
            "https://launchermeta.mojang.com/v1/packages/99dd5c579f767ef18071b1a0a698cdc9b7b5561e/1.16.json"
    ),
    /**
     * v1_16_4 and v1_16_5 both carry protocol 754, so a protocol number alone does not pick a
     * single constant here. Which one a lookup by number returns depends on how the caller
     * searches.
     */
    v1_16_5("1.16.5", ::v1_16_5PacketHandler, ::v1_16_5PremiumProtocol, ::v1_16_5OfflineProtocol, 754, "translation_v1_16_1", RESOURCE_PACK_1_16,
            "https://launchermeta.mojang.com/v1/packages/99dd5c579f767ef18071b1a0a698cdc9b7b5561e/1.16.json"
    ),
    v1_17("1.17", ::v1_17PacketHandler, ::v1_17PremiumProtocol, ::v1_17OfflineProtocol, 755, "translation_v1_17", RESOURCE_PACK_1_17,
            "https://launchermeta.mojang.com/v1/packages/e5af543d9b3ce1c063a97842c38e50e29f961f00/1.17.json"
    ),
    v1_17_1("1.17.1", ::v1_17_1PacketHandler, ::v1_17_1PremiumProtocol, ::v1_17_1OfflineProtocol, 756, "translation_v1_17", RESOURCE_PACK_1_17,
            "https://launchermeta.mojang.com/v1/packages/e5af543d9b3ce1c063a97842c38e50e29f961f00/1.17.json"
    ),
    /**
     * From here on the protocol number is read from the codec's protocolVersion when the enum is
     * initialised, so it follows whatever the bundled codec reports. This entry uses the imported
     * v1_18 MinecraftCodec; later entries name their codec class in full.
     */
    v1_18("1.18", ::v1_18PacketHandler, ::v1_18PremiumProtocol, ::v1_18OfflineProtocol, MinecraftCodec.CODEC.protocolVersion, "translation_v1_18", RESOURCE_PACK_1_18,
            "https://launchermeta.mojang.com/v1/packages/487d57e69da2d48006d36683f13ad7815b30b90d/1.18.json"
    ),
    /**
     * Codecs are referenced by their fully qualified name because every versioned package declares
     * a class with the same simple name MinecraftCodec.
     */
    v1_18_1("1.18.1", ::v1_18_1PacketHandler, ::v1_18_1PremiumProtocol, ::v1_18_1OfflineProtocol, com.github.steveice10.mc.v1_18_1.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v1_18", RESOURCE_PACK_1_18,
            "https://launchermeta.mojang.com/v1/packages/487d57e69da2d48006d36683f13ad7815b30b90d/1.18.json"
    ),
    v1_18_2("1.18.2", ::v1_18_2PacketHandler, ::v1_18_2PremiumProtocol, ::v1_18_2OfflineProtocol, com.github.steveice10.mc.v1_18_2.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v1_18", RESOURCE_PACK_1_18,
            "https://launchermeta.mojang.com/v1/packages/487d57e69da2d48006d36683f13ad7815b30b90d/1.18.json"
    ),
    v1_19("1.19", ::v1_19PacketHandler, ::v1_19PremiumProtocol, ::v1_19OfflineProtocol, com.github.steveice10.mc.v1_19.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v1_19", RESOURCE_PACK_1_19,
            "https://piston-meta.mojang.com/v1/packages/d45eb5e0c20e5d753468de3d68b05c45a946f49b/1.19.json"
    ),
    v1_19_1("1.19.1", ::v1_19_1PacketHandler, ::v1_19_1PremiumProtocol, ::v1_19_1OfflineProtocol, com.github.steveice10.mc.v1_19_1.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v1_19_2", RESOURCE_PACK_1_19,
            "https://piston-meta.mojang.com/v1/packages/b5c7548ddb9e584e84a5f762da5b78211c715a63/1.19.json"
    ),
    /**
     * Reads protocolVersion from the v1_19_1 codec, so v1_19_1 and v1_19_2 report the same number.
     * Only the handler and protocol factories tell them apart.
     */
    v1_19_2("1.19.2", ::v1_19_2PacketHandler, ::v1_19_2PremiumProtocol, ::v1_19_2OfflineProtocol, com.github.steveice10.mc.v1_19_1.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v1_19_2", RESOURCE_PACK_1_19,
            "https://piston-meta.mojang.com/v1/packages/b5c7548ddb9e584e84a5f762da5b78211c715a63/1.19.json"
    ),
    v1_19_3("1.19.3", ::v1_19_3PacketHandler, ::v1_19_3PremiumProtocol, ::v1_19_3OfflineProtocol, com.github.steveice10.mc.v1_19_3.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v1_19_3", RESOURCE_PACK_1_19_3,
            "https://piston-meta.mojang.com/v1/packages/7c7a49009bf7d62324226b3536e046e0dbbc8141/1.19.3.json"
    ),
    v1_19_4("1.19.4", ::v1_19_4PacketHandler, ::v1_19_4PremiumProtocol, ::v1_19_4OfflineProtocol, com.github.steveice10.mc.v1_19_4.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v1_19_4", RESOURCE_PACK_1_19_4,
            "https://piston-meta.mojang.com/v1/packages/c4f1eefc74d080ab4f7673eb0b2a9c0532cb0d6f/1.19.4.json"
    ),
    v1_20("1.20", ::v1_20PacketHandler, ::v1_20PremiumProtocol, ::v1_20OfflineProtocol, com.github.steveice10.mc.v1_20.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v1_20", RESOURCE_PACK_1_20,
            "https://piston-meta.mojang.com/v1/packages/7efb232e2903bea16d7bf7b4a5ea768453cf92ea/1.20.json"
    ),
    /**
     * The version string is "1.20.4" while the translation key is translation_v1_20_3; constants
     * name their translation resource independently of their own version.
     */
    v1_20_4("1.20.4", ::v1_20_4PacketHandler, ::v1_20_4PremiumProtocol, ::v1_20_4OfflineProtocol, com.github.steveice10.mc.v1_20_4.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v1_20_3", RESOURCE_PACK_1_20,
            "https://piston-meta.mojang.com/v1/packages/42ea35b4c991edc9ff838f7edd8751c22cd3f1ec/1.20.4.json"
    ),
    /**
     * From this entry on the codecs come from packages under org.geysermc.mcprotocollib rather
     * than com.github.steveice10.mc. getMcProtocolLibPackageName still finds the version segment
     * because it scans every package segment.
     */
    v1_20_6("1.20.6", ::v1_20_6PacketHandler, ::v1_20_6PremiumProtocol, ::v1_20_6OfflineProtocol, org.geysermc.mcprotocollib.v1_20_6.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v1_20_5", RESOURCE_PACK_1_20_6,
        "https://piston-meta.mojang.com/v1/packages/117146217651cc1f16cea8d6ea129aee284860ef/1.20.6.json"
    ),
    v1_21("1.21", ::v1_21PacketHandler, ::v1_21PremiumProtocol, ::v1_21OfflineProtocol, org.geysermc.mcprotocollib.v1_21.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v1_21_1", RESOURCE_PACK_1_21,
        "https://piston-meta.mojang.com/v1/packages/b2e331a6396a03f03d5ae0ee16a59712e425e448/1.21.json"
    ),
    /**
     * Reads the v1_21 codec, so it reports the same protocol number as v1_21. It has its own asset
     * index URL, though.
     */
    v1_21_1("1.21.1", ::v1_21_1PacketHandler, ::v1_21_1PremiumProtocol, ::v1_21_1OfflineProtocol, org.geysermc.mcprotocollib.v1_21.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v1_21_1", RESOURCE_PACK_1_21,
        "https://piston-meta.mojang.com/v1/packages/407ceb57bdf113dd320ddab8395901d0aa5dec35/1.21.1.json"
    ),
    v1_21_2("1.21.2", ::v1_21_2PacketHandler, ::v1_21_2PremiumProtocol, ::v1_21_2OfflineProtocol, org.geysermc.mcprotocollib.v1_21_2.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v1_21_3", RESOURCE_PACK_1_21_3,
        "https://piston-meta.mojang.com/v1/packages/2dda03357c707074bd8d756d74405943d76583cc/1.21.2.json"
    ),
    /**
     * Shares the v1_21_2 codec and so the same protocol number, but lists its own asset index URL.
     */
    v1_21_3("1.21.3", ::v1_21_3PacketHandler, ::v1_21_3PremiumProtocol, ::v1_21_3OfflineProtocol, org.geysermc.mcprotocollib.v1_21_2.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v1_21_3", RESOURCE_PACK_1_21_3,
        "https://piston-meta.mojang.com/v1/packages/21ef1eb6ada1da20ac4002ebb6d2f525dd68d0fb/1.21.3.json"
    ),
    v1_21_4("1.21.4", ::v1_21_4PacketHandler, ::v1_21_4PremiumProtocol, ::v1_21_4OfflineProtocol, org.geysermc.mcprotocollib.v1_21_4.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v1_21_4", RESOURCE_PACK_1_21_4,
        "https://piston-meta.mojang.com/v1/packages/af3d3712e6471229be31d7c1f0ed44a9c90d6390/1.21.4.json"
    ),
    v1_21_5("1.21.5", ::v1_21_5PacketHandler, ::v1_21_5PremiumProtocol, ::v1_21_5OfflineProtocol, org.geysermc.mcprotocollib.v1_21_5.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v1_21_5", RESOURCE_PACK_1_21_5,
        "https://piston-meta.mojang.com/v1/packages/e0e0b4af58f223056ed31a613d3ab1ee7d242b24/1.21.5.json"
    ),
    /**
     * Uses the 1.21.6 translation key but the RESOURCE_PACK_1_21_7 icon pack, which v1_21_7 and
     * v1_21_8 also use. All three therefore get the same itemIconsFolder.
     */
    v1_21_6("1.21.6", ::v1_21_6PacketHandler, ::v1_21_6PremiumProtocol, ::v1_21_6OfflineProtocol, org.geysermc.mcprotocollib.v1_21_6.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v1_21_6", RESOURCE_PACK_1_21_7,
        "https://piston-meta.mojang.com/v1/packages/384c6c6c41deb66052eca84d520a153756242bd4/1.21.6.json"
    ),
    v1_21_7("1.21.7", ::v1_21_7PacketHandler, ::v1_21_7PremiumProtocol, ::v1_21_7OfflineProtocol, org.geysermc.mcprotocollib.v1_21_7.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v1_21_7", RESOURCE_PACK_1_21_7,
        "https://piston-meta.mojang.com/v1/packages/b89d00dfd8756492eee798ae34223c88d7b25657/1.21.7.json"
    ),
    /**
     * Reads the v1_21_7 codec, so v1_21_7 and v1_21_8 report the same protocol number and share
     * translation and icon pack. getMcProtocolLibPackageName returns "v1_21_7" for this constant.
     */
    v1_21_8("1.21.8", ::v1_21_8PacketHandler, ::v1_21_8PremiumProtocol, ::v1_21_8OfflineProtocol, org.geysermc.mcprotocollib.v1_21_7.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v1_21_7", RESOURCE_PACK_1_21_7,
        "https://piston-meta.mojang.com/v1/packages/9d5b0e8b17b1d0736cf81d3e1f58770e2e764186/1.21.8.json"
    ),
    v1_21_9("1.21.9", ::v1_21_9PacketHandler, ::v1_21_9PremiumProtocol, ::v1_21_9OfflineProtocol, org.geysermc.mcprotocollib.v1_21_9.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v1_21_9", RESOURCE_PACK_1_21_9,
        "https://piston-meta.mojang.com/v1/packages/f2463a7f1a29999f3f4f9e587767d803c408def4/1.21.9.json"
    ),
    /**
     * Same codec, translation key, icon pack and asset index URL as v1_21_9; only its version
     * string and its factories differ.
     */
    v1_21_10("1.21.10", ::v1_21_10PacketHandler, ::v1_21_10PremiumProtocol, ::v1_21_10OfflineProtocol, org.geysermc.mcprotocollib.v1_21_9.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v1_21_9", RESOURCE_PACK_1_21_9,
        "https://piston-meta.mojang.com/v1/packages/f2463a7f1a29999f3f4f9e587767d803c408def4/1.21.9.json"
    ),
    v1_21_11("1.21.11", ::v1_21_11PacketHandler, ::v1_21_11PremiumProtocol, ::v1_21_11OfflineProtocol, org.geysermc.mcprotocollib.v1_21_11.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v1_21_11", RESOURCE_PACK_1_21_11,
        "https://piston-meta.mojang.com/v1/packages/30bb79802dcf36de95322ef6a055960c88131d2b/1.21.11.json"
    ),

    /**
     * Version strings here use a two-part "26.x" form. The package segment v26_1 still matches the
     * pattern in getMcProtocolLibPackageName.
     */
    v26_1("26.1", ::v26_1PacketHandler, ::v26_1PremiumProtocol, ::v26_1OfflineProtocol, org.geysermc.mcprotocollib.v26_1.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v26_1", RESOURCE_PACK_26_1,
        "https://piston-meta.mojang.com/v1/packages/90d81d9cd00c1ce55eb2b40aad4f1112bb58f12a/26.1.json"
    ),

    v26_2("26.2", ::v26_2PacketHandler, ::v26_2PremiumProtocol, ::v26_2OfflineProtocol, org.geysermc.mcprotocollib.v26_2.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v26_2", RESOURCE_PACK_26_2,
        "https://piston-meta.mojang.com/v1/packages/f28ad96ed5d65e2438da836144a3de15bb9cafe7/26.2.json"
    ),

    /**
     * The semicolon after the last constant is required in Kotlin before an enum body can declare
     * members.
     */
    v26_3("26.3", ::v26_3PacketHandler, ::v26_3PremiumProtocol, ::v26_3OfflineProtocol, org.geysermc.mcprotocollib.v26_3.protocol.codec.MinecraftCodec.CODEC.protocolVersion, "translation_v26_3", RESOURCE_PACK_26_3,
        "https://piston-meta.mojang.com/v1/packages/9f67e10ed013deeaad20ac3c800652765d493408/26.3.json"
    );

    /**
     * Passes the three arguments straight to this constant's handler factory. For v1_8 the result
     * is whatever ::v1_8PacketHandler returns for them.
     */
    fun createPacketHandler(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler =
            packetHandlerFactory(client, mods, resources)

    /**
     * Premium overload: forwards the profile and access token to protocolFactoryPremium for an
     * authenticated login.
     */
    fun createProtocol(profile: GameProfile, accessToken: String): MinecraftPacketProtocol =
            protocolFactoryPremium(profile, accessToken)


    /**
     * Offline overload: Kotlin selects it when only a username String is passed, and that name
     * goes to protocolFactoryOffline unchanged.
     */
    fun createProtocol(username: String): MinecraftPacketProtocol =
            protocolFactoryOffline(username)

    /**
     * Returns the version part of the protocol library package that holds this constant's codec,
     * for example "v1_21_4", or "v1_21_7" for v1_21_8, which reuses that codec. It is read from
     * the class of the protocol the constant builds.
     */
    @Throws(UnsupportedMinecraftVersion::class)
    fun getMcProtocolLibPackageName(): String {
        // Builds an offline protocol only to read its runtime class name. The username passed does
        // not affect the result. The fully qualified name is split on dots, and firstOrNull keeps
        // the first segment that matches v\d+(_\d+)* as a whole. A name like a.b.v26_1.protocol.X
        // yields "v26_1"; a segment such as "v1_" or "version1" does not match. If no segment
        // matches, the elvis operator throws UnsupportedMinecraftVersion with this constant's
        // version string. Every call constructs a new protocol object.
        return protocolFactoryOffline("").javaClass.name.split('.').firstOrNull { it.matches(Regex("v\\d+(_\\d+)*")) }
                ?: throw UnsupportedMinecraftVersion("$version has no protocol library package.")
    }
    /**
     * Computed from iconPackUrl as each constant is built. Constants passing the same
     * RESOURCE_PACK value, such as v1_9, v1_9_2 and v1_9_4, hash the same input.
     */
    val itemIconsFolder = iconPackUrl.md5()
}
