// Stand-in for the command library (com.mojang.brigadier, not served by any registry), written from our callers:
// the context the dispatcher fills while parsing (our handlers read nodes, arguments, child and rootNode).
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of one parse path: the nodes matched under {@link #getRootNode()}, the arguments they
 * produced by name, the range covered, the command of the last node, and, after a redirect, the
 * context that parsing continued in ({@link #getChild()}).
 */
public class CommandContextBuilder<S> {
    private final CommandDispatcher<S> dispatcher;
    private final S source;
    private final CommandNode<S> rootNode;
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private Command<S> command;
    private CommandContextBuilder<S> child;
    private StringRange range;

    public CommandContextBuilder(CommandDispatcher<S> dispatcher, S source, CommandNode<S> rootNode, int start) {
        this.dispatcher = dispatcher;
        this.source = source;
        this.rootNode = rootNode;
        this.range = StringRange.at(start);
    }

    public CommandDispatcher<S> getDispatcher() {
        return dispatcher;
    }

    public S getSource() {
        return source;
    }

    /** The node parsing of this context started from: the dispatcher root, or a redirect target. */
    public CommandNode<S> getRootNode() {
        return rootNode;
    }

    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) {
        arguments.put(name, argument);
        return this;
    }

    public Map<String, ParsedArgument<S, ?>> getArguments() {
        return arguments;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** Appends a matched node and widens the range to cover it. */
    public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange range) {
        nodes.add(new ParsedCommandNode<>(node, range));
        this.range = StringRange.encompassing(this.range, range);
        return this;
    }

    public List<ParsedCommandNode<S>> getNodes() {
        return nodes;
    }

    public CommandContextBuilder<S> withChild(CommandContextBuilder<S> child) {
        this.child = child;
        return this;
    }

    /** The context parsing continued in after a redirect, or null. */
    public CommandContextBuilder<S> getChild() {
        return child;
    }

    public StringRange getRange() {
        return range;
    }

    /** An independent copy (nodes and arguments copied; child shared). */
    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(dispatcher, source, rootNode, range.getStart());
        copy.command = command;
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.child = child;
        copy.range = range;
        return copy;
    }

    /** The immutable context handed to a {@link Command}, for the given whole input. */
    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, arguments, command, rootNode, nodes, range,
            child == null ? null : child.build(input));
    }
}
