// Stand-in for OpenNBT's IntTag (not served by any registry), written from our callers: `(tag["id"] as IntTag).value`
// read as an Int.
package com.github.steveice10.opennbt.common.tag.builtin;

/** A named 32-bit integer. */
public class IntTag extends Tag {
    private static final long serialVersionUID = 1L;

    private final int value;

    public IntTag(String name, int value) {
        super(name);
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return value;
    }
}
