// Stand-in for the command library (com.mojang.brigadier, not served by any registry), written from our callers:
// a node on the parse path with its input range. Deliberately NOT generic: PacketHandler_v1_20_4 casts
// `context.nodes as List<ParsedCommandNode>` with no type argument, which Kotlin only accepts for a
// non-generic class.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node matched during parsing and the input range it consumed. */
public class ParsedCommandNode {
    private final CommandNode<?> node;
    private final StringRange range;

    public ParsedCommandNode(CommandNode<?> node, StringRange range) {
        this.node = node;
        this.range = range;
    }

    public CommandNode<?> getNode() {
        return node;
    }

    public StringRange getRange() {
        return range;
    }

    @Override
    public String toString() {
        return node + "@" + range;
    }
}
