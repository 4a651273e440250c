// Stand-in wire format of the protocol library's network layer (not served by any registry):
// packets travel as Java-serialized objects; adventure Component/Key/Style and cloudburst NBT
// values, which are not Serializable, are replaced by serializable holders on the way out and
// restored on the way in. Shared by the client session and the stand-in test server.
package org.geysermc.mcprotocollib.network.io.stream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Optional;
import java.util.OptionalInt;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.cloudburstmc.nbt.NBTInputStream;
import org.cloudburstmc.nbt.NBTOutputStream;
import org.cloudburstmc.nbt.NbtList;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtUtils;

/**
 * Factory for the object streams both ends of a stand-in connection use, plus the value
 * replacement they share.
 *
 * <pre>
 * PacketOutputStream out = PacketStreams.newOutput(socket.getOutputStream()); // create first
 * PacketInputStream in = PacketStreams.newInput(socket.getInputStream());     // blocks for the peer's header
 * out.writePacket(packet);
 * Object received = in.readPacket();
 * </pre>
 */
public final class PacketStreams {
    private PacketStreams() {
    }

    /** An object stream for sending; its header is written and flushed right away. */
    public static PacketOutputStream newOutput(OutputStream out) throws IOException {
        return new PacketOutputStream(out);
    }

    /** An object stream for receiving; blocks until the peer's stream header arrives. */
    public static PacketInputStream newInput(InputStream in) throws IOException {
        return new PacketInputStream(in);
    }

    /** Called by {@link PacketOutputStream#replaceObject}: swaps non-serializable library values for holders. */
    static Object replace(Object obj) throws IOException {
        if (obj instanceof Component) {
            return new ComponentHolder(GsonComponentSerializer.gson().serialize((Component) obj));
        }
        if (obj instanceof Style) {
            Component carrier = Component.text("", (Style) obj);
            return new StyleHolder(GsonComponentSerializer.gson().serialize(carrier));
        }
        if (obj instanceof Key) {
            return new KeyHolder(((Key) obj).asString());
        }
        if (obj instanceof NbtMap || obj instanceof NbtList) {
            return new NbtHolder(writeNbt(obj));
        }
        if (obj instanceof OptionalInt) {
            OptionalInt o = (OptionalInt) obj;
            return new OptionalHolder(o.isPresent() ? o.getAsInt() : null, true);
        }
        if (obj instanceof Optional) {
            return new OptionalHolder(((Optional<?>) obj).orElse(null), false);
        }
        return obj;
    }

    /** Called by {@link PacketInputStream#resolveObject}: turns holders back into library values. */
    static Object resolve(Object obj) throws IOException {
        if (obj instanceof ComponentHolder) {
            return GsonComponentSerializer.gson().deserialize(((ComponentHolder) obj).json);
        }
        if (obj instanceof StyleHolder) {
            return GsonComponentSerializer.gson().deserialize(((StyleHolder) obj).json).style();
        }
        if (obj instanceof KeyHolder) {
            return Key.key(((KeyHolder) obj).key);
        }
        if (obj instanceof NbtHolder) {
            return readNbt(((NbtHolder) obj).bytes);
        }
        if (obj instanceof OptionalHolder) {
            OptionalHolder o = (OptionalHolder) obj;
            if (o.ofInt) return o.value == null ? OptionalInt.empty() : OptionalInt.of((Integer) o.value);
            return Optional.ofNullable(o.value);
        }
        return obj;
    }

    private static byte[] writeNbt(Object tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (NBTOutputStream out = NbtUtils.createWriter(bytes)) {
            out.writeTag(tag);
        }
        return bytes.toByteArray();
    }

    private static Object readNbt(byte[] bytes) throws IOException {
        try (NBTInputStream in = NbtUtils.createReader(new ByteArrayInputStream(bytes))) {
            return in.readTag();
        }
    }

    private static final class ComponentHolder implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String json;

        ComponentHolder(String json) {
            this.json = json;
        }
    }

    private static final class StyleHolder implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String json;

        StyleHolder(String json) {
            this.json = json;
        }
    }

    private static final class KeyHolder implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String key;

        KeyHolder(String key) {
            this.key = key;
        }
    }

    private static final class NbtHolder implements Serializable {
        private static final long serialVersionUID = 1L;
        private final byte[] bytes;

        NbtHolder(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    private static final class OptionalHolder implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Object value;
        private final boolean ofInt;

        OptionalHolder(Object value, boolean ofInt) {
            this.value = value;
            this.ofInt = ofInt;
        }
    }
}
