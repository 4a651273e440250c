// Stand-in for OpenNBT's ListTag (not served by any registry). Our code never names it; the stand-ins need it because
// a registry compound keeps its entries in a "value" list (JavaCodecEntry.iterateAsTag) and a chat decoration its
// "parameters" in a list of strings (TextDecoration(CompoundTag)).
package com.github.steveice10.opennbt.common.tag.builtin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** A named list of tags, all of one tag class (as in NBT); element names are not significant. */
public class ListTag extends Tag implements Iterable<Tag> {
    private static final long serialVersionUID = 1L;

    private final ArrayList<Tag> value = new ArrayList<>();

    public ListTag(String name) {
        super(name);
    }

    public ListTag(String name, List<? extends Tag> value) {
        super(name);
        for (Tag tag : value) add(tag);
    }

    /** The elements, read-only. */
    @Override
    public List<Tag> getValue() {
        return Collections.unmodifiableList(value);
    }

    /**
     * Appends an element.
     *
     * @throws IllegalArgumentException if it is null or of another tag class than the elements already held
     */
    public void add(Tag tag) {
        if (tag == null) throw new IllegalArgumentException("null list element");
        if (!value.isEmpty() && value.get(0).getClass() != tag.getClass()) {
            throw new IllegalArgumentException("list of " + value.get(0).getClass().getSimpleName()
                    + " cannot take a " + tag.getClass().getSimpleName());
        }
        value.add(tag);
    }

    public Tag get(int index) {
        return value.get(index);
    }

    public int size() {
        return value.size();
    }

    @Override
    public Iterator<Tag> iterator() {
        return getValue().iterator();
    }
}
