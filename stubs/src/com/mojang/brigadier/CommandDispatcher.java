// Stand-in for the command library (com.mojang.brigadier, not served by any registry), written from our callers:
// parses a command string over the tree our CommandResolver_* build, so command signing finds the real
// argument nodes and ranges.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a command tree and parses input over it.
 *
 * <p>Parsing walks the tree from the root: at each level every relevant child (the literal that
 * matches the next word, otherwise all children) is tried on its own copy of the reader and
 * context. A child must be followed by the end of input or by one space; after the space parsing
 * continues with its children, or, if the child redirects, with the redirect target's children in
 * a new child context (attached with {@code withChild}). Of the paths that parse, the one that
 * consumes all input wins, otherwise the one that got furthest, otherwise the one with fewer
 * errors; ties go to the first child.
 */
public class CommandDispatcher<S> {
    /** Separates a node's input from its children's input. */
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Parses from the reader's cursor; the reader itself is not moved. */
    public ParseResults<S> parse(StringReader command, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(this, source, root, command.getCursor());
        return parseNodes(root, command, context);
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader,
                                       CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();

        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            try {
                try {
                    child.parse(reader, context);
                } catch (RuntimeException ex) {
                    // e.g. an ArgumentType lambda that peeks past the end of the input
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherParseException()
                        .createWithContext(reader, String.valueOf(ex.getMessage()));
                }
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator()
                        .createWithContext(reader);
                }
            } catch (CommandSyntaxException ex) {
                errors.put(child, ex);
                continue;
            }

            context.withCommand(child.getCommand());
            CommandNode<S> redirect = child.getRedirect();
            if (reader.canRead(redirect == null ? 2 : 1)) {
                reader.skip(); // the separator
                if (redirect != null) {
                    CommandContextBuilder<S> childContext =
                        new CommandContextBuilder<>(this, source, redirect, reader.getCursor());
                    ParseResults<S> parse = parseNodes(redirect, reader, childContext);
                    context.withChild(parse.getContext());
                    potentials.add(new ParseResults<>(context, parse.getReader(), parse.getExceptions()));
                } else {
                    potentials.add(parseNodes(child, reader, context));
                }
            } else {
                potentials.add(new ParseResults<>(context, reader, Collections.emptyMap()));
            }
        }

        if (potentials.isEmpty()) {
            return new ParseResults<>(contextSoFar, originalReader, errors);
        }
        ParseResults<S> best = potentials.get(0);
        for (int i = 1; i < potentials.size(); i++) {
            if (isBetter(potentials.get(i), best)) {
                best = potentials.get(i);
            }
        }
        return best;
    }

    private static boolean isBetter(ParseResults<?> a, ParseResults<?> b) {
        boolean aDone = !a.getReader().canRead();
        boolean bDone = !b.getReader().canRead();
        if (aDone != bDone) {
            return aDone;
        }
        int aCursor = a.getReader().getCursor();
        int bCursor = b.getReader().getCursor();
        if (aCursor != bCursor) {
            return aCursor > bCursor;
        }
        return a.getExceptions().size() < b.getExceptions().size();
    }
}
