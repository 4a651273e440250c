/*
 * Pairs a chunk's X and Z coordinates with its ChunkWrapper so the chunk data can travel as a
 * GenericWrappedPacket; all three values are set only in the constructor.
 */
package alneto.chatcraft.client.packetWrappers;

import alneto.chatcraft.client.packetWrappers.data.ChunkWrapper;

public class WrappedChunkDataPacket implements GenericWrappedPacket {
    private int chunkX;
    private int chunkZ;
    private ChunkWrapper chunk;

    public WrappedChunkDataPacket(int x, int z, ChunkWrapper chunk) {
        this.chunkX = x;
        this.chunkZ = z;
        this.chunk = chunk;
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    public ChunkWrapper getChunk() {
        return chunk;
    }
}
