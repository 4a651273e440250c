// Stand-in for the command library (com.mojang.brigadier, not served by any registry), written from our callers:
// the nameless top of a command tree (our resolvers create it and the dispatcher parses from it).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;

/** The top of a command tree; it consumes no input and cannot be anyone's child. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, null);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) {
    }

    @Override
    public String toString() {
        return "<root>";
    }
}
