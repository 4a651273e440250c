// Stand-in for the command library (com.mojang.brigadier, not served by any registry), written from our callers:
// the checked parse error; our ArgumentType lambdas throw BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
// .createWithContext(reader).
package com.mojang.brigadier.exceptions;

/**
 * A command could not be parsed. Carries the error kind, its message and, when created with a
 * reader, the input and the cursor position of the error (otherwise input is null and cursor -1).
 */
public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;

    /** How many characters before the cursor the message quotes. */
    public static final int CONTEXT_AMOUNT = 10;

    /** The library's own error kinds. */
    public static final BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();

    private final CommandExceptionType type;
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, String message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, String message, String input, int cursor) {
        super(message, null, false, false);
        this.type = type;
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, followed by the position and the input up to the error when known. */
    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? rawMessage : rawMessage + " at position " + cursor + ": " + context;
    }

    public String getRawMessage() {
        return rawMessage;
    }

    /** Up to CONTEXT_AMOUNT characters before the cursor followed by "<--[HERE]", or null. */
    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        int at = Math.min(input.length(), cursor);
        StringBuilder builder = new StringBuilder();
        if (at > CONTEXT_AMOUNT) {
            builder.append("...");
        }
        builder.append(input, Math.max(0, at - CONTEXT_AMOUNT), at);
        builder.append("<--[HERE]");
        return builder.toString();
    }

    public CommandExceptionType getType() {
        return type;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
