// Stand-in for the command library (com.mojang.brigadier, not served by any registry), written from our callers:
// an argument value with the input range it was read from (our handlers read .range).
package com.mojang.brigadier.context;

import java.util.Objects;

/** The value an argument node parsed and where in the input it stood. */
public class ParsedArgument<S, T> {
    private final StringRange range;
    private final T result;

    public ParsedArgument(int start, int end, T result) {
        this.range = StringRange.between(start, end);
        this.result = result;
    }

    public StringRange getRange() {
        return range;
    }

    public T getResult() {
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ParsedArgument)) {
            return false;
        }
        ParsedArgument<?, ?> that = (ParsedArgument<?, ?>) o;
        return range.equals(that.range) && Objects.equals(result, that.result);
    }

    @Override
    public int hashCode() {
        return 31 * range.hashCode() + Objects.hashCode(result);
    }

    @Override
    public String toString() {
        return "ParsedArgument{range=" + range + ", result=" + result + "}";
    }
}
