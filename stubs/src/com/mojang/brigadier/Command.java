// Stand-in for the command library (com.mojang.brigadier, not served by any registry), written from our callers:
// the executor that ArgumentBuilder.executes takes (our resolvers pass lambdas returning 0).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Runs a parsed command; a node with a command is a valid end of input. */
@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
