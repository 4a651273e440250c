// Stand-in for the protocol library's common JavaCodecEntry (not served by any registry), written from our callers:
// `JavaCodecEntry.iterateAsTag(registry.get<CompoundTag>("minecraft:chat_type"))`, whose elements are read as
// compounds with "id", "name" and "element" (v1_19 … v1_20_4 login/registry data).
package com.github.steveice10.mc.common;

import com.github.steveice10.opennbt.common.tag.builtin.CompoundTag;
import com.github.steveice10.opennbt.common.tag.builtin.ListTag;
import com.github.steveice10.opennbt.common.tag.builtin.Tag;

import java.util.ArrayList;
import java.util.List;

/** Reading of registry compounds ({"type": ..., "value": [{"name", "id", "element"}, ...]}). */
public final class JavaCodecEntry {
    private JavaCodecEntry() {
    }

    /**
     * The entries of a registry compound: the compounds of its "value" list, in order. A registry without a
     * "value" list has no entries.
     *
     * @throws IllegalArgumentException if "value" is not a list of compounds
     */
    public static List<CompoundTag> iterateAsTag(CompoundTag registry) {
        Tag value = registry.get("value");
        List<CompoundTag> entries = new ArrayList<>();
        if (value == null) return entries;
        if (!(value instanceof ListTag list)) {
            throw new IllegalArgumentException("registry \"" + registry.getName() + "\": \"value\" is not a list");
        }
        for (Tag entry : list) {
            if (!(entry instanceof CompoundTag compound)) {
                throw new IllegalArgumentException("registry \"" + registry.getName() + "\": entry is not a compound");
            }
            entries.add(compound);
        }
        return entries;
    }
}
