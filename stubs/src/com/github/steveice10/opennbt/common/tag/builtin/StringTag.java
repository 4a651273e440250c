// Stand-in for OpenNBT's StringTag (not served by any registry), written from our callers: `(tag["name"] as StringTag)
// .value` read as a String.
package com.github.steveice10.opennbt.common.tag.builtin;

import java.util.Objects;

/** A named string. */
public class StringTag extends Tag {
    private static final long serialVersionUID = 1L;

    private final String value;

    public StringTag(String name, String value) {
        super(name);
        this.value = Objects.requireNonNull(value, "value");
    }

    @Override
    public String getValue() {
        return value;
    }
}
