// Stand-in for the command library (com.mojang.brigadier, not served by any registry), written from our callers:
// the read-only view of a StringReader that exception types take as context.
package com.mojang.brigadier;

/** Read-only view of a command string and a cursor into it. */
public interface ImmutableStringReader {
    String getString();

    int getTotalLength();

    int getCursor();

    /** The part of the string from the cursor on. */
    String getRemaining();

    boolean canRead(int length);

    boolean canRead();

    char peek();

    char peek(int offset);
}
