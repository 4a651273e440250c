// Stand-in for the protocol library's item data components (not served by any registry), written from our callers:
// `item.dataComponents?.get(DataComponentType.CUSTOM_NAME)` (1.20.6-1.21.4) and
// `item.dataComponentsPatch?.get(DataComponentTypes.LORE)` (1.21.5+) read typed values; 1.20.6-1.21.4 also send the
// map back inside an ItemStack (`item.nbt as DataComponents?`). The versioned DataComponents extend this class.
package com.github.steveice10.mc.common.component;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data components of an item stack: values by component key. Values travel over the wire with the map (an
 * adventure Component, or a list of them for the lore, is replaced and restored by the wire like any other).
 */
public class DataComponentMap implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** The value of that component, or null when the item has none. */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentKey<T> key) {
        return (T) values.get(key.getName());
    }

    /** Sets (or, with null, removes) the value of that component; returns this map. */
    public <T> DataComponentMap put(DataComponentKey<T> key, T value) {
        if (value == null) values.remove(key.getName());
        else values.put(key.getName(), value);
        return this;
    }

    public boolean contains(DataComponentKey<?> key) {
        return values.containsKey(key.getName());
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentMap m && m.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
