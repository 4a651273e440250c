// Stand-in for the protocol library's item data component types (not served by any registry), written from our
// callers: the versioned DataComponentType (1.20.6-1.21.4) and DataComponentTypes (1.21.5+) hold constants of this
// type (CUSTOM_NAME, ITEM_NAME, LORE) that handlers pass to an item's component map to read a typed value.
package com.github.steveice10.mc.common.component;

import java.io.Serializable;

/**
 * The key of one item data component, typed by the value it holds. Keys are equal when their names are, so a key
 * still finds its value after a trip over the wire.
 *
 * @param <T> the type of the component's value, e.g. a Component for a custom name
 */
public final class DataComponentKey<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    public DataComponentKey(String name) {
        this.name = name;
    }

    /** The component's name, e.g. "custom_name". */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentKey<?> k && k.name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
