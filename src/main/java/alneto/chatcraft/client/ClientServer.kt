package alneto.chatcraft.client

import com.github.steveice10.mc.common.Mod

/** The picked server and its connection details. */
data class ClientServer(
    val name: String,
    val ip: String,
    val port: Int,
    val version: Int,
    val isForge: Boolean,
    var mods: Array<Mod>,
    val chatcraftBrand: Boolean,
    val id: Long = 0L
) {
    // Mods are compared by content rather than by array reference.
    override fun equals(other: Any?): Boolean =
        other is ClientServer && name == other.name && ip == other.ip && port == other.port &&
            version == other.version && id == other.id && isForge == other.isForge &&
            mods.contentEquals(other.mods) && chatcraftBrand == other.chatcraftBrand

    /**
     * Mods are hashed by content to match equals, so equal servers hash alike. The field order
     * here differs from equals, but that does not affect correctness.
     */
    override fun hashCode(): Int =
        listOf(id, name, ip, port, version, isForge, mods.contentHashCode(), chatcraftBrand).hashCode()
}
