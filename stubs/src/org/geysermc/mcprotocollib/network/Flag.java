// Stand-in for the protocol library's typed session flag (not served by any registry):
// a key plus the value type, used with Session.setFlag(Flag, value).
package org.geysermc.mcprotocollib.network;

import java.util.Objects;

/**
 * A typed session flag. Typed and string flags share one map, keyed by {@link #getKey()}.
 *
 * @param <T> the type of the flag's value
 */
public final class Flag<T> {
    private final String key;
    private final Class<T> type;

    public Flag(String key, Class<T> type) {
        this.key = Objects.requireNonNull(key, "key");
        this.type = Objects.requireNonNull(type, "type");
    }

    public String getKey() {
        return key;
    }

    public Class<T> getType() {
        return type;
    }

    /** Casts a stored value to this flag's type; null stays null. */
    public T cast(Object value) {
        return type.cast(value);
    }

    @Override
    public String toString() {
        return "Flag[" + key + ": " + type.getSimpleName() + "]";
    }
}
