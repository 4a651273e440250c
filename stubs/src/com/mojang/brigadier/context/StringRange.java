// Stand-in for the command library (com.mojang.brigadier, not served by any registry), written from our callers:
// the [start, end) span of the input a parsed node or argument covers (our handlers call range.get(string)).
package com.mojang.brigadier.context;

import com.mojang.brigadier.ImmutableStringReader;

/** A half-open character range [start, end) of the parsed input. */
public class StringRange {
    private final int start;
    private final int end;

    public StringRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public static StringRange at(int pos) {
        return new StringRange(pos, pos);
    }

    public static StringRange between(int start, int end) {
        return new StringRange(start, end);
    }

    /** The smallest range covering both. */
    public static StringRange encompassing(StringRange a, StringRange b) {
        return new StringRange(Math.min(a.start, b.start), Math.max(a.end, b.end));
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /** The covered text of the given whole input. */
    public String get(String string) {
        return string.substring(start, end);
    }

    public String get(ImmutableStringReader reader) {
        return get(reader.getString());
    }

    public boolean isEmpty() {
        return start == end;
    }

    public int getLength() {
        return end - start;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StringRange)) {
            return false;
        }
        StringRange that = (StringRange) o;
        return start == that.start && end == that.end;
    }

    @Override
    public int hashCode() {
        return 31 * start + end;
    }

    @Override
    public String toString() {
        return "StringRange{start=" + start + ", end=" + end + "}";
    }
}
