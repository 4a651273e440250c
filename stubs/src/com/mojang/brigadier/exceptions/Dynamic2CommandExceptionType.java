// Stand-in for the command library (com.mojang.brigadier, not served by any registry), written from our callers:
// an error kind whose message names two values (e.g. "found 7, minimum 10").
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.ImmutableStringReader;

import java.util.function.BiFunction;

/** An error kind whose message is built from two arguments. */
public class Dynamic2CommandExceptionType implements CommandExceptionType {
    private final BiFunction<Object, Object, String> function;

    public Dynamic2CommandExceptionType(BiFunction<Object, Object, String> function) {
        this.function = function;
    }

    public CommandSyntaxException create(Object a, Object b) {
        return new CommandSyntaxException(this, function.apply(a, b));
    }

    public CommandSyntaxException createWithContext(ImmutableStringReader reader, Object a, Object b) {
        return new CommandSyntaxException(this, function.apply(a, b), reader.getString(), reader.getCursor());
    }
}
