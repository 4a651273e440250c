/*
 * Groups several chunk-data packets into one GenericWrappedPacket; getChunks returns the stored
 * array itself.
 */
package alneto.chatcraft.client.packetWrappers;

public class WrappedMultiChunkDataPacket implements GenericWrappedPacket {
    private WrappedChunkDataPacket[] chunks;

    public WrappedMultiChunkDataPacket(WrappedChunkDataPacket[] chunks) {
        this.chunks = chunks;
    }

    public WrappedChunkDataPacket[] getChunks() {
        return chunks;
    }
}
