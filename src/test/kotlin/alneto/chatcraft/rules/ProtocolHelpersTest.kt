/*
 * Pins down the results of the smaller ProtocolUtils helpers and the md5 extension by direct calls
 * with fixed inputs.
 */
package alneto.chatcraft.rules

import alneto.chatcraft.util.ProtocolUtils
import alneto.chatcraft.util.md5
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Job 39: the other ProtocolUtils helpers.
class ProtocolHelpersTest {
    @Test
    fun chunkCoordinatesPackXHighAndZLowAndUnpackBack() {
        // x goes to the high 32 bits and z, as unsigned, to the low: (1, -1) gives 0x1_FFFFFFFF.
        assertEquals(0x1_FFFFFFFFL, ProtocolUtils.chunkCoordToLong(1, -1))
        assertEquals(-5 to 7, ProtocolUtils.longToChunkCoord(ProtocolUtils.chunkCoordToLong(-5, 7)))
        // Floor division by 16: -17 lies in chunk -2 (not -1), at offset -17 + 32 = 15.
        assertEquals(-2, ProtocolUtils.getPlayerChunkPosition(-17))
        assertEquals(15, ProtocolUtils.getBlockRelativePositionInChunk(-17))
    }

    @Test
    fun textHelpersParsePortsLinksAndAddresses() {
        assertEquals(25566, ProtocolUtils.parsetPort(" 25566 "))
        // Text that is not a number falls back to 25565; surrounding blanks are ignored.
        assertEquals(25565, ProtocolUtils.parsetPort("port"))
        assertEquals(listOf("https://www.a.com/x", "http://b.org"), ProtocolUtils.findLinksInString("see www.a.com/x or http://b.org"))
        assertTrue(ProtocolUtils.isValidEmailAddress("a.b@c.io"))
        assertFalse(ProtocolUtils.isValidEmailAddress("mail me at a@c.io"))
        // 32 hex digits even when the digest starts with a zero nibble.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", "a".md5())
    }
}
