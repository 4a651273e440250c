// Stand-in for the command library (com.mojang.brigadier, not served by any registry), written from our callers:
// an error kind with a fixed message (e.g. BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.ImmutableStringReader;

/** An error kind whose message takes no arguments. */
public class SimpleCommandExceptionType implements CommandExceptionType {
    private final String message;

    public SimpleCommandExceptionType(String message) {
        this.message = message;
    }

    public CommandSyntaxException create() {
        return new CommandSyntaxException(this, message);
    }

    /** The exception, pointing at the reader's input and cursor. */
    public CommandSyntaxException createWithContext(ImmutableStringReader reader) {
        return new CommandSyntaxException(this, message, reader.getString(), reader.getCursor());
    }

    @Override
    public String toString() {
        return message;
    }
}
