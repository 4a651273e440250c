// Stand-in for OpenNBT's Tag (not served by any registry), written from our callers: the common supertype of the
// named NBT tags, used as the type argument of CompoundTag.get and carried inside packets (hence Serializable).
package com.github.steveice10.opennbt.common.tag.builtin;

import java.io.Serializable;
import java.util.Objects;

/** A named NBT value. */
public abstract class Tag implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    protected Tag(String name) {
        this.name = name == null ? "" : name;
    }

    /** The tag's name ("" for an unnamed tag, e.g. a list element). */
    public String getName() {
        return name;
    }

    /** The tag's value; subclasses narrow the type. */
    public abstract Object getValue();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;
        Tag other = (Tag) o;
        return name.equals(other.name) && Objects.equals(getValue(), other.getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), name, getValue());
    }

    @Override
    public String toString() {
        String value = getValue() instanceof String s ? "\"" + s + "\"" : String.valueOf(getValue());
        return getClass().getSimpleName() + (name.isEmpty() ? "" : "(" + name + ")") + " = " + value;
    }
}
