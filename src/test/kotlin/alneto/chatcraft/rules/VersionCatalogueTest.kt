/*
 * Checks how protocol codes and version names map onto MinecraftVersions constants, and that each
 * constant's packet handler and both MinecraftProtocol constructors come from one protocol library
 * package.
 */
package alneto.chatcraft.rules

import alneto.chatcraft.util.MinecraftVersions
import alneto.chatcraft.util.ProtocolUtils
import com.github.steveice10.mc.auth.data.GameProfile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

// Job 38: the version catalogue of ProtocolUtils / MinecraftVersions.
class VersionCatalogueTest {
    @Test
    fun aCodeResolvesToTheNewestVersionAtOrBelowIt() {
        assertEquals(MinecraftVersions.v1_12_2, ProtocolUtils.versionCodeToVersion(340))
        assertEquals(MinecraftVersions.v1_12_1, ProtocolUtils.versionCodeToVersion(339))
        // 1.16.4 and 1.16.5 share 754: the later constant wins.
        assertEquals(MinecraftVersions.v1_16_5, ProtocolUtils.versionCodeToVersion(754))
        // Codes above every known one give the newest constant; below the oldest, or negative,
        // null.
        assertEquals(MinecraftVersions.v26_3, ProtocolUtils.versionCodeToVersion(9999))
        assertNull(ProtocolUtils.versionCodeToVersion(3))
        assertNull(ProtocolUtils.versionCodeToVersion(-340))
    }

    @Test
    fun namesAndAliasesConvertWithTheLatestAsFallback() {
        // A name can resolve to a constant of a different name: "1.7.6" is listed yet gives
        // v1_7_7.
        assertEquals(MinecraftVersions.v1_7_7, ProtocolUtils.versionNameToVersion("1.7.6"))
        assertEquals(340, ProtocolUtils.versionNameToVersionCode("1.12.2"))
        assertEquals(404, ProtocolUtils.versionNameToVersionCode("2.0"))
        // Code 0 matches no constant and yields "1.13.2".
        assertEquals("1.13.2", ProtocolUtils.versionCodeToVersionName(0))
        val listed = ProtocolUtils.listMinecraftVersions()
        assertEquals("26.3", listed.first())
        // Listed newest first, so the oldest names close the list.
        assertEquals(listOf("1.7.10", "1.7.9", "1.7.8", "1.7.7", "1.7.6", "1.7.5", "1.7.4", "1.7.2"), listed.takeLast(8))
    }

    @Test
    fun everyVersionBuildsItsHandlerAndBothProtocolsFromOneProtocolPackage() {
        MinecraftVersions.values().forEach { v ->
            val handler = v.createPacketHandler(TestClient(v.protocol).client, listOf(), ClasspathResources)
            // The handler's class name after "PacketHandler_" names the package whose
            // MinecraftProtocol both constructors must return.
            val protocol = ".${handler.javaClass.simpleName.removePrefix("PacketHandler_")}.protocol.MinecraftProtocol"
            val offline = v.createProtocol("Steve").javaClass.name
            val premium = v.createProtocol(GameProfile(UUID.randomUUID(), "Steve"), "token").javaClass.name
            // v.name as message names the failing constant.
            assertTrue(offline.endsWith(protocol) && premium == offline, v.name)
            assertEquals(handler.javaClass.simpleName.removePrefix("PacketHandler_"), v.getMcProtocolLibPackageName(), v.name)
        }
    }
}
