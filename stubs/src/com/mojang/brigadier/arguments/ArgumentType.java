// Stand-in for the command library (com.mojang.brigadier, not served by any registry), written from our callers:
// reads one argument value; our code implements it (SignableMessageArgumentType_*) and uses it as a SAM lambda.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Reads a value at the reader's cursor and leaves the cursor after it. The only abstract method,
 * so Kotlin can write {@code ArgumentType<Vec3D> { reader -> ... }}.
 */
@FunctionalInterface
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
