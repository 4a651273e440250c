/*
 * Collects stateless helpers for a Minecraft client: scaling of wire velocities, chunk coordinate
 * math, decoding of bundled binary tables for items, blocks and collision shapes, protocol version
 * lookup by number or name, link and email matching in chat text, and port parsing. Each binary
 * reader reads fixed-size or count-prefixed records until the stream reports nothing left, then
 * closes the stream through use. Every version lookup scans the MinecraftVersions enum, and the
 * name and code converters fall back to LATEST_VERSION when nothing matches. Top-level constants
 * hold resource pack download addresses per version, and an extension function gives MD5 hex
 * digests.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.common.Mod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.client.StatusBot
import alneto.chatcraft.client.data.Block
import alneto.chatcraft.client.data.BoundingBox
import alneto.chatcraft.client.data.Vec3D
import alneto.chatcraft.compat.SparseArray
import org.geysermc.mcprotocollib.network.io.stream.StreamNetInput
import java.io.InputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.util.regex.Pattern
import kotlin.math.absoluteValue
import kotlin.math.sign
import kotlin.text.Regex

object ProtocolUtils {
    /**
     * Divisor applied to wire velocity units, so a raw value of 8000 becomes 1.0 and 400 becomes
     * 0.05.
     */
    private const val FROM_NOTCH_VEL = 1.0 / 8000.0
    private val urlPattern = Pattern.compile(
        "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
        Pattern.CASE_INSENSITIVE or Pattern.MULTILINE or Pattern.DOTALL
    )

    private val emailRegex = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}")

    fun fromNotchVelocity(x: Double, y: Double, z: Double): Vec3D {
        return Vec3D(x * FROM_NOTCH_VEL, y * FROM_NOTCH_VEL, z * FROM_NOTCH_VEL)
    }

    /**
     * Return the block relative position within the chunk.
     * A chunk is 16 blocks wide, so the relative coordinate is within (0, 15).
     */
    fun getBlockRelativePositionInChunk(pos: Int): Int {
        // 15 = 00001111, keeps the last 4 bits
        return pos and 0xF;
    }

    /**
     * Return the chunk position for the given player position.
     * A chunk is 16 blocks wide, thus we divide the player's coordinate by 16.
     */
    fun getPlayerChunkPosition(pos: Int): Int {
        // Arithmetic shift floors negative coordinates: -1 shr 4 is -1 and -17 shr 4 is -2,
        // matching the chunk that holds them, and the masking helper above likewise maps -1 to 15.
        return pos shr 4
    }

    /**
     * Each record is two unsigned shorts read in order as the pair's first and second values.
     */
    fun readItems(resource: InputStream): Array<Pair<Int, Int>> {
        return resource.use {
            val reader = StreamNetInput(it)
            // Four bytes per record, so available()/4 presizes the list.
            val list = ArrayList<Pair<Int, Int>>(reader.available() / 4)
            while (reader.available() > 0) {
                list.add(Pair<Int, Int>(reader.readUnsignedShort(), reader.readUnsignedShort()))
            }

            list.toTypedArray()
        }
    }

    /**
     * Records are three unsigned shorts (id, metadata, shape), and a block's array index is its
     * record order.
     */
    fun readBlocksNewProto(resource: InputStream): Array<Block> {
        return resource.use {
            val reader = StreamNetInput(it)
            // Six bytes per record gives the presize estimate.
            val list = ArrayList<Block>(reader.available() / 6)
            while (reader.available() > 0) {
                val id = reader.readUnsignedShort()
                val metadata = reader.readUnsignedShort()
                val shape = reader.readUnsignedShort()
                list.add(Block(id, metadata, shape))
            }

            list.toTypedArray()
        }
    }

    /**
     * Records are an int key followed by two unsigned shorts, eight bytes in all, stored sparsely
     * under the key instead of by position.
     */
    fun readBlocksOldProto(resource: InputStream): SparseArray<Block> {
        return resource.use {
            val reader = StreamNetInput(it)
            val out = SparseArray<Block>(reader.available() / 8)
            while (reader.available() > 0) {
                val id = reader.readInt()
                val blockId = reader.readUnsignedShort()
                val shape = reader.readUnsignedShort()
                // Metadata is taken from the low 4 bits of the key, so a key of 0x23 yields
                // metadata 3.
                out.put(id, Block(blockId, id and 0xF, shape))
            }

            out
        }
    }

    /**
     * Records vary in length: a box count, then six floats per box; the outer index is record
     * order, and a count of 0 yields an empty shape.
     */
    fun readShapes(resource: InputStream): Array<Array<BoundingBox>> {
        return resource.use {
            val reader = StreamNetInput(it)
            val result = ArrayList<Array<BoundingBox>>()
            while (reader.available() > 0) {
                val boxCount = reader.readUnsignedShort()
                // The initializer runs once per index in order, so the six floats of each box are
                // consumed sequentially from the stream.
                val boxes = Array(boxCount) {
                    BoundingBox(
                        reader.readFloat(),
                        reader.readFloat(),
                        reader.readFloat(),
                        reader.readFloat(),
                        reader.readFloat(),
                        reader.readFloat()
                    )
                }
                result.add(boxes)
            }

            result.toTypedArray()
        }
    }

    /**
     * Lists enum constants last-declared first, each name followed by its aliases.
     */
    fun listMinecraftVersions() = MinecraftVersions.values().reversed().flatMap {
        listOf(it.version) + it.aliases
    }.toTypedArray()

    /**
     * Returns the newest version whose protocol code has the same sign as the given one
     * and is not greater in absolute value.
     */
    fun versionCodeToVersion(version: Int): MinecraftVersions? {
        // Scans from the last-declared constant and takes the first match; a code of 0 matches
        // only a constant whose protocol is 0, and null comes back when nothing qualifies.
        return MinecraftVersions.values().reversed().find {
            version.sign == it.protocol.sign && version.absoluteValue >= it.protocol.absoluteValue
        }
    }

    /**
     * Same as [versionCodeToVersion], but returns the version name,
     * falling back to the latest version.
     */
    @JvmStatic
    fun versionCodeToVersionName(version: Int): String {
        return versionCodeToVersion(version)?.version ?: LATEST_VERSION.version
    }

    fun versionNameToVersion(version: String): MinecraftVersions? {
        // Exact, case-sensitive comparison against the main name and then the aliases; the first
        // constant in declaration order wins.
        return MinecraftVersions.values().find {
            version == it.version || version in it.aliases
        }
    }

    fun versionNameToVersionCode(version: String): Int {
        return versionNameToVersion(version)?.protocol ?: LATEST_VERSION.protocol
    }

    fun createPacketHandler(
        version: MinecraftVersions,
        mc_client: MinecraftClient,
        mods: Array<Mod>,
        resources: RawResources
    ): BasePacketHandler {
        // Copies the mods array into a list and hands creation to the enum constant for that
        // version.
        return version.createPacketHandler(mc_client, mods.toList(), resources)
    }

    fun findLinksInString(text: String): List<String> {
        val urls = ArrayList<String>()
        val matcher = urlPattern.matcher(text)
        while (matcher.find()) {
            val matchStart = matcher.start(1)
            // Ends at the whole match's end, which is group 1's end too.
            val matchEnd = matcher.end()

            var url = text.substring(matchStart, matchEnd)
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://$url"
            }

            urls.add(url)
        }
        return urls
    }

    fun isValidEmailAddress(email: String): Boolean {
        return emailRegex.matches(email)
    }

    suspend fun detectServerVersion(ip: String, port: Int): MinecraftVersions? {
        // Runs the status query on the IO dispatcher; any exception is printed and turned into
        // null, as is a code with no matching version.
        return withContext(Dispatchers.IO) {
            try {
                versionCodeToVersion(StatusBot.fetchVersion(ip, port))
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    fun isNullOrEmpty(string: String?): Boolean {
        return string == null || string.isEmpty()
    }

    /**
     * Null, blank or non-numeric input, including out-of-range numbers, all yield 25565;
     * surrounding whitespace is ignored.
     */
    fun parsetPort(port: String?): Int {
        if (port != null && port.trim().isNotEmpty()) {
            try {
                return port.trim().toInt()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return 25565
    }

    /**
     * Converts chunk x and z coords into a unique long
     */
    fun chunkCoordToLong(x: Int, z: Int): Long {
        // x fills the high 32 bits; the mask keeps only z's low 32 bits so a negative z does not
        // sign-extend over x, e.g. x=1, z=-1 gives 0x00000001FFFFFFFF.
        return (x.toLong() shl 32).or(z.toLong() and 4294967295L)
    }

    /**
     * Converts a chunk long coord previously encoded using [chunkCoordToLong] into chunk x and z coordinates
     */
    fun longToChunkCoord(l: Long): Pair<Int, Int> {
        // Shifting recovers x and truncating recovers z, so 0x00000001FFFFFFFF decodes back to (1,
        // -1).
        return Pair((l shr 32).toInt(), l.toInt())
    }

    // Minecraft version and forge version
    @JvmStatic
    val LATEST_VERSION = MinecraftVersions.v1_13_2
    /**
     * Newest version for which Forge mod support applies.
     */
    val FORGE_LATEST_VERSION = MinecraftVersions.v1_12_2
}

/**
 * Download address per version; the older versions below share one archive.
 */
val RESOURCE_PACK_26_3 = "https://dokucraft.co.uk/dl/26.3-Dokucraft-Light.zip"
val RESOURCE_PACK_26_2 = "https://dokucraft.co.uk/dl/26.2-Dokucraft-Light.zip"
val RESOURCE_PACK_26_1 = "https://dokucraft.co.uk/dl/26.1-Dokucraft-Light.zip"
val RESOURCE_PACK_1_21_11 = "https://dokucraft.co.uk/dl/1.21.11-Dokucraft-Light.zip"
val RESOURCE_PACK_1_21_9 = "https://dokucraft.co.uk/dl/1.21.10-Dokucraft-Light.zip"
val RESOURCE_PACK_1_21_7 = "https://dokucraft.co.uk/dl/1.21.7-Dokucraft-Light.zip"
val RESOURCE_PACK_1_21_5 = "https://dokucraft.co.uk/dl/1.21.5-Dokucraft-Light.zip"
val RESOURCE_PACK_1_21_3 = "https://dokucraft.co.uk/dl/1.21.3-Dokucraft-Light.zip"
val RESOURCE_PACK_1_21_4 = "https://dokucraft.co.uk/dl/1.21.4-Dokucraft-Light.zip"
val RESOURCE_PACK_1_21 = "https://dokucraft.co.uk/dl/1.21.1-Dokucraft-Light.zip"
val RESOURCE_PACK_1_20 = "https://dokucraft.co.uk/dl/1.20.3-Dokucraft-Light.zip"
val RESOURCE_PACK_1_20_6 = "https://dokucraft.co.uk/dl/1.20.6-Dokucraft-Light.zip"
val RESOURCE_PACK_1_19_3 = "https://dokucraft.co.uk/dl/1.19.3-Dokucraft-Light.zip"
val RESOURCE_PACK_1_19_4 = "https://dokucraft.co.uk/dl/1.19.4-Dokucraft-Light.zip"
val RESOURCE_PACK_1_19 = "https://dokucraft.co.uk/dl/1.19.2-Dokucraft-Light.zip"
val RESOURCE_PACK_1_18 = "https://dokucraft.co.uk/dl/1.18.2-Dokucraft-Light.zip"
val RESOURCE_PACK_1_17 = "https://dokucraft.co.uk/dl/1.17-Dokucraft-Light.zip"
val RESOURCE_PACK_1_16 = "https://dokucraft.co.uk/dl/1.16-Dokucraft-TSC-Light.zip"
val RESOURCE_PACK_1_15 = "https://dokucraft.co.uk/dl/1.15-Dokucraft-TSC-Light.zip"
val RESOURCE_PACK_1_14 = "https://dokucraft.co.uk/dl/1.14-Dokucraft-TSC-Light.zip"
val RESOURCE_PACK_1_13 = "https://dokucraft.co.uk/dl/1.13-Dokucraft-TSC-Light.zip"
val RESOURCE_PACK_1_12 = "https://minecraft-ids.example/items.zip"
/**
 * Versions 1.7 through 1.11 reuse the 1.12 archive address.
 */
val RESOURCE_PACK_1_11 = RESOURCE_PACK_1_12
val RESOURCE_PACK_1_10 = RESOURCE_PACK_1_12
val RESOURCE_PACK_1_9 = RESOURCE_PACK_1_12
val RESOURCE_PACK_1_8 = RESOURCE_PACK_1_12
val RESOURCE_PACK_1_7 = RESOURCE_PACK_1_12

/**
 * Hashes the string's UTF-8 bytes.
 */
fun String.md5(): String {
    val md = MessageDigest.getInstance("MD5")
    // BigInteger drops leading zero digits, so padStart restores the full 32-character hex form,
    // e.g. a digest starting with 0x0A still yields a leading "0a".
    return BigInteger(1, md.digest(toByteArray())).toString(16).padStart(32, '0')
}
