// Stand-in for OpenNBT's CompoundTag (not served by any registry), written from our callers: `tag["k"] as X`,
// `get<Tag>("k")`, `contains("k")`, `registry.get<CompoundTag>("minecraft:chat_type")` on login registries
// (v1_19 … v1_20_4), and the type of item NBT and dimension tags inside packets.
package com.github.steveice10.opennbt.common.tag.builtin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A named map of named tags, keyed by the tags' names, in insertion order. */
public class CompoundTag extends Tag {
    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, Tag> value = new LinkedHashMap<>();

    public CompoundTag(String name) {
        super(name);
    }

    /** The child tags by name, read-only. */
    @Override
    public Map<String, Tag> getValue() {
        return Collections.unmodifiableMap(value);
    }

    /**
     * The child tag with this name, or null. Unchecked: the caller states the expected tag class
     * (a wrong one fails with ClassCastException where the result is used).
     */
    @SuppressWarnings("unchecked")
    public <T extends Tag> T get(String name) {
        return (T) value.get(name);
    }

    /** Stores the tag under its name, replacing and returning any tag of that name (or null). */
    public Tag put(Tag tag) {
        if (tag == null) throw new IllegalArgumentException("null tag");
        return value.put(tag.getName(), tag);
    }

    public boolean contains(String name) {
        return value.containsKey(name);
    }

    public int size() {
        return value.size();
    }
}
