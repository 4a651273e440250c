// Stand-in for OpenNBT's ByteTag (not served by any registry), written from our callers: `(tag["ultrawarm"] as? ByteTag)
// ?.value` read as a Byte (then `.toInt() != 0`); NBT booleans are bytes.
package com.github.steveice10.opennbt.common.tag.builtin;

/** A named 8-bit integer. */
public class ByteTag extends Tag {
    private static final long serialVersionUID = 1L;

    private final byte value;

    public ByteTag(String name, byte value) {
        super(name);
        this.value = value;
    }

    @Override
    public Byte getValue() {
        return value;
    }
}
