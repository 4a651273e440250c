// Stand-in for the protocol library's chunk-section reading from raw chunk bytes (not served by any registry):
// the 1.18-1.20.4 handlers decode `chunkData` section by section, from a NetInput (v1_18
// `ChunkSection.read(in, 14)`) or a ByteBuf (v1_19+ `MinecraftCodecHelper.instance().readChunkSection(buf[, 4])`).
// Both read the varint layout that Section.write produces (see Section).
package com.github.steveice10.mc.common.chunk;

import io.netty.buffer.ByteBuf;
import org.geysermc.mcprotocollib.network.io.NetInput;

import java.io.IOException;
import java.io.UncheckedIOException;

/** Fills a section (usually a versioned ChunkSection) from the next section's bytes of a chunk column. */
public final class SectionReader {
    private SectionReader() {
    }

    /** Reads one section from the buffer into {@code section} and returns it; the buffer moves past it. */
    public static <T extends Section> T read(T section, ByteBuf buf) {
        section.readFrom(() -> Section.readVarInt(buf));
        return section;
    }

    /** Reads one section from the stream into {@code section} and returns it. */
    public static <T extends Section> T read(T section, NetInput in) throws IOException {
        try {
            section.readFrom(() -> {
                try {
                    return in.readVarInt();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
        return section;
    }
}
