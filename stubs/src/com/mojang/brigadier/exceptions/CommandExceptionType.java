// Stand-in for the command library (com.mojang.brigadier, not served by any registry), written from our callers:
// the common type of the error kinds a CommandSyntaxException records.
package com.mojang.brigadier.exceptions;

/** Marker for a kind of command syntax error. */
public interface CommandExceptionType {
}
