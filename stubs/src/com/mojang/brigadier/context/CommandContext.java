// Stand-in for the command library (com.mojang.brigadier, not served by any registry), written from our callers:
// the parameter type of Command.run (our resolvers only name it in `executes` lambdas).
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A finished parse as seen by a running command. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final Command<S> command;
    private final CommandNode<S> rootNode;
    private final List<ParsedCommandNode<S>> nodes;
    private final StringRange range;
    private final CommandContext<S> child;

    public CommandContext(S source, String input, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command,
                          CommandNode<S> rootNode, List<ParsedCommandNode<S>> nodes, StringRange range,
                          CommandContext<S> child) {
        this.source = source;
        this.input = input;
        this.arguments = Collections.unmodifiableMap(new LinkedHashMap<>(arguments));
        this.command = command;
        this.rootNode = rootNode;
        this.nodes = List.copyOf(nodes);
        this.range = range;
        this.child = child;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    /** The parsed arguments by name. */
    public Map<String, ParsedArgument<S, ?>> getArguments() {
        return arguments;
    }

    public Command<S> getCommand() {
        return command;
    }

    public CommandNode<S> getRootNode() {
        return rootNode;
    }

    public List<ParsedCommandNode<S>> getNodes() {
        return nodes;
    }

    public StringRange getRange() {
        return range;
    }

    public CommandContext<S> getChild() {
        return child;
    }
}
