package alneto.chatcraft.client.data

import alneto.chatcraft.client.packetWrappers.data.BlockColor
import alneto.chatcraft.client.packetWrappers.data.ChunkWrapper
import alneto.chatcraft.data.blockStates.AIR
import alneto.chatcraft.util.ColorUtils

object ChunkColors {
    fun columnColor(chunk: ChunkWrapper, x: Int, z: Int): BlockColor? {
        // Scans top-down for the first non-transparent block; a transparent block lying
        // directly on top of it (e.g. water) gives the column its color instead
        var above: BlockColor? = null
        // Both bounds are inclusive; air or a block with no color entry clears the remembered
        // transparent color.
        for (y in chunk.chunkMaxY downTo chunk.chunkMinY) {
            val color = chunk.getBlock(x, y, z)
                ?.takeIf { it.blockId != AIR }
                ?.let { ColorUtils.blockColors[it.blockId] }
            if (color == null) {
                above = null
            } else if (!color.transparent) {
                return above ?: color
            } else {
                above = color
            }
        }
        // Null when the column holds no opaque colored block.
        return null
    }
}
