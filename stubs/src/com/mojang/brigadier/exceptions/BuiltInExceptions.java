// Stand-in for the command library (com.mojang.brigadier, not served by any registry), written from our callers:
// the error kinds behind CommandSyntaxException.BUILT_IN_EXCEPTIONS (dispatcherUnknownCommand() is what our code
// throws; the others are thrown by this stand-in's reader, argument types and dispatcher).
package com.mojang.brigadier.exceptions;

/** The built-in error kinds, one accessor each. */
public class BuiltInExceptions {
    /**
     * Messages here are built as plain strings, where Brigadier wraps each in a LiteralMessage.
     * Unlike Brigadier's class, this one does not implement BuiltInExceptionProvider, so code
     * typed against that interface cannot use it.
     */
    private static final Dynamic2CommandExceptionType DOUBLE_TOO_SMALL =
        new Dynamic2CommandExceptionType((found, min) -> "Double must not be less than " + min + ", found " + found);
    private static final Dynamic2CommandExceptionType DOUBLE_TOO_BIG =
        new Dynamic2CommandExceptionType((found, max) -> "Double must not be more than " + max + ", found " + found);
    private static final Dynamic2CommandExceptionType FLOAT_TOO_SMALL =
        new Dynamic2CommandExceptionType((found, min) -> "Float must not be less than " + min + ", found " + found);
    private static final Dynamic2CommandExceptionType FLOAT_TOO_BIG =
        new Dynamic2CommandExceptionType((found, max) -> "Float must not be more than " + max + ", found " + found);
    private static final Dynamic2CommandExceptionType INTEGER_TOO_SMALL =
        new Dynamic2CommandExceptionType((found, min) -> "Integer must not be less than " + min + ", found " + found);
    private static final Dynamic2CommandExceptionType INTEGER_TOO_BIG =
        new Dynamic2CommandExceptionType((found, max) -> "Integer must not be more than " + max + ", found " + found);
    private static final Dynamic2CommandExceptionType LONG_TOO_SMALL =
        new Dynamic2CommandExceptionType((found, min) -> "Long must not be less than " + min + ", found " + found);
    private static final Dynamic2CommandExceptionType LONG_TOO_BIG =
        new Dynamic2CommandExceptionType((found, max) -> "Long must not be more than " + max + ", found " + found);

    private static final DynamicCommandExceptionType LITERAL_INCORRECT =
        new DynamicCommandExceptionType(expected -> "Expected literal " + expected);

    /**
     * Brigadier also has a readerExpectedStartOfQuote kind, which this stub has no field or
     * accessor for.
     */
    private static final SimpleCommandExceptionType READER_EXPECTED_END_OF_QUOTE =
        new SimpleCommandExceptionType("Unclosed quoted string");
    private static final DynamicCommandExceptionType READER_INVALID_ESCAPE =
        new DynamicCommandExceptionType(c -> "Invalid escape sequence '" + c + "' in quoted string");
    private static final DynamicCommandExceptionType READER_INVALID_BOOL =
        new DynamicCommandExceptionType(value -> "Invalid bool, expected true or false but found '" + value + "'");
    private static final DynamicCommandExceptionType READER_INVALID_INT =
        new DynamicCommandExceptionType(value -> "Invalid integer '" + value + "'");
    private static final SimpleCommandExceptionType READER_EXPECTED_INT =
        new SimpleCommandExceptionType("Expected integer");
    private static final DynamicCommandExceptionType READER_INVALID_LONG =
        new DynamicCommandExceptionType(value -> "Invalid long '" + value + "'");
    private static final SimpleCommandExceptionType READER_EXPECTED_LONG =
        new SimpleCommandExceptionType("Expected long");
    private static final DynamicCommandExceptionType READER_INVALID_DOUBLE =
        new DynamicCommandExceptionType(value -> "Invalid double '" + value + "'");
    private static final SimpleCommandExceptionType READER_EXPECTED_DOUBLE =
        new SimpleCommandExceptionType("Expected double");
    private static final DynamicCommandExceptionType READER_INVALID_FLOAT =
        new DynamicCommandExceptionType(value -> "Invalid float '" + value + "'");
    private static final SimpleCommandExceptionType READER_EXPECTED_FLOAT =
        new SimpleCommandExceptionType("Expected float");
    private static final SimpleCommandExceptionType READER_EXPECTED_BOOL =
        new SimpleCommandExceptionType("Expected bool");
    private static final DynamicCommandExceptionType READER_EXPECTED_SYMBOL =
        new DynamicCommandExceptionType(symbol -> "Expected '" + symbol + "'");

    /**
     * Brigadier also has a dispatcherUnknownArgument kind, which this stub leaves out.
     */
    private static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_COMMAND =
        new SimpleCommandExceptionType("Unknown command");
    private static final SimpleCommandExceptionType DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR =
        new SimpleCommandExceptionType("Expected whitespace to end one argument, but found trailing data");
    private static final DynamicCommandExceptionType DISPATCHER_PARSE_EXCEPTION =
        new DynamicCommandExceptionType(message -> "Could not parse command: " + message);

    public Dynamic2CommandExceptionType doubleTooLow() {
        return DOUBLE_TOO_SMALL;
    }

    public Dynamic2CommandExceptionType doubleTooHigh() {
        return DOUBLE_TOO_BIG;
    }

    public Dynamic2CommandExceptionType floatTooLow() {
        return FLOAT_TOO_SMALL;
    }

    public Dynamic2CommandExceptionType floatTooHigh() {
        return FLOAT_TOO_BIG;
    }

    public Dynamic2CommandExceptionType integerTooLow() {
        return INTEGER_TOO_SMALL;
    }

    public Dynamic2CommandExceptionType integerTooHigh() {
        return INTEGER_TOO_BIG;
    }

    public Dynamic2CommandExceptionType longTooLow() {
        return LONG_TOO_SMALL;
    }

    public Dynamic2CommandExceptionType longTooHigh() {
        return LONG_TOO_BIG;
    }

    public DynamicCommandExceptionType literalIncorrect() {
        return LITERAL_INCORRECT;
    }

    public SimpleCommandExceptionType readerExpectedEndOfQuote() {
        return READER_EXPECTED_END_OF_QUOTE;
    }

    public DynamicCommandExceptionType readerInvalidEscape() {
        return READER_INVALID_ESCAPE;
    }

    public DynamicCommandExceptionType readerInvalidBool() {
        return READER_INVALID_BOOL;
    }

    public DynamicCommandExceptionType readerInvalidInt() {
        return READER_INVALID_INT;
    }

    public SimpleCommandExceptionType readerExpectedInt() {
        return READER_EXPECTED_INT;
    }

    public DynamicCommandExceptionType readerInvalidLong() {
        return READER_INVALID_LONG;
    }

    public SimpleCommandExceptionType readerExpectedLong() {
        return READER_EXPECTED_LONG;
    }

    public DynamicCommandExceptionType readerInvalidDouble() {
        return READER_INVALID_DOUBLE;
    }

    public SimpleCommandExceptionType readerExpectedDouble() {
        return READER_EXPECTED_DOUBLE;
    }

    public DynamicCommandExceptionType readerInvalidFloat() {
        return READER_INVALID_FLOAT;
    }

    public SimpleCommandExceptionType readerExpectedFloat() {
        return READER_EXPECTED_FLOAT;
    }

    public SimpleCommandExceptionType readerExpectedBool() {
        return READER_EXPECTED_BOOL;
    }

    public DynamicCommandExceptionType readerExpectedSymbol() {
        return READER_EXPECTED_SYMBOL;
    }

    public SimpleCommandExceptionType dispatcherUnknownCommand() {
        return DISPATCHER_UNKNOWN_COMMAND;
    }

    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() {
        return DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR;
    }

    public DynamicCommandExceptionType dispatcherParseException() {
        return DISPATCHER_PARSE_EXCEPTION;
    }
}
