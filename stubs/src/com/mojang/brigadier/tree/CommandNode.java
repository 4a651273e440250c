// Stand-in for the command library (com.mojang.brigadier, not served by any registry), written from our callers:
// a node of the command tree our CommandResolver_* build (addChild, children, redirect, command).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of the command tree. Children are kept by name in insertion order; a node may carry a
 * command (it is then a valid end of input) and may redirect, i.e. parsing continues with the
 * children of another node.
 */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Map<String, LiteralCommandNode<S>> literals = new LinkedHashMap<>();
    private Command<S> command;
    private final CommandNode<S> redirect;

    protected CommandNode(Command<S> command, CommandNode<S> redirect) {
        this.command = command;
        this.redirect = redirect;
    }

    public Command<S> getCommand() {
        return command;
    }

    public Collection<CommandNode<S>> getChildren() {
        return Collections.unmodifiableCollection(children.values());
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /** The node whose children parsing continues with after this one, or null. */
    public CommandNode<S> getRedirect() {
        return redirect;
    }

    /**
     * Adds a child. A child with the same name as an existing one is merged into it: it lends its
     * command (if any) and its children. A root node cannot be a child.
     */
    public void addChild(CommandNode<S> node) {
        if (node instanceof RootCommandNode) {
            throw new UnsupportedOperationException("Cannot add a RootCommandNode as a child to any other CommandNode");
        }
        CommandNode<S> existing = children.get(node.getName());
        if (existing != null) {
            if (node.getCommand() != null) {
                existing.command = node.getCommand();
            }
            for (CommandNode<S> grandchild : node.getChildren()) {
                existing.addChild(grandchild);
            }
            return;
        }
        children.put(node.getName(), node);
        if (node instanceof LiteralCommandNode) {
            literals.put(node.getName(), (LiteralCommandNode<S>) node);
        }
    }

    /**
     * The children worth trying at the reader's cursor: the literal child named like the next word
     * if there is one, otherwise every child. The reader is left where it was.
     */
    public Collection<CommandNode<S>> getRelevantNodes(StringReader input) {
        if (!literals.isEmpty()) {
            int cursor = input.getCursor();
            while (input.canRead() && input.peek() != ' ') {
                input.skip();
            }
            String text = input.getString().substring(cursor, input.getCursor());
            input.setCursor(cursor);
            LiteralCommandNode<S> literal = literals.get(text);
            if (literal != null) {
                return Collections.singletonList(literal);
            }
        }
        return new ArrayList<>(children.values());
    }

    public abstract String getName();

    /**
     * Reads this node's input at the reader's cursor and records the node (and its argument, for
     * argument nodes) in the context.
     */
    public abstract void parse(StringReader reader, CommandContextBuilder<S> contextBuilder)
        throws CommandSyntaxException;
}
