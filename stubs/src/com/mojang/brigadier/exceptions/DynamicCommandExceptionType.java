// Stand-in for the command library (com.mojang.brigadier, not served by any registry), written from our callers:
// an error kind whose message names one value (e.g. the bad number or the expected symbol).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.ImmutableStringReader;

import java.util.function.Function;

/** An error kind whose message is built from one argument. */
public class DynamicCommandExceptionType implements CommandExceptionType {
    private final Function<Object, String> function;

    public DynamicCommandExceptionType(Function<Object, String> function) {
        this.function = function;
    }

    public CommandSyntaxException create(Object arg) {
        return new CommandSyntaxException(this, function.apply(arg));
    }

    public CommandSyntaxException createWithContext(ImmutableStringReader reader, Object arg) {
        return new CommandSyntaxException(this, function.apply(arg), reader.getString(), reader.getCursor());
    }
}
