// Stand-in for Brigadier's CommandDispatcher: holds the registered command trees, parses a line and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * A second tree with the same literal is kept as well here, and the first one to match wins;
     * Brigadier merges it into the existing node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /**
     * Parses a command line (without the leading '/') against the registered trees and runs the
     * command of the node where the line ends. Throws when no node matches the whole line, or when
     * the command itself throws.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Failure failure = new Failure();
        Match<S> match = parse(roots, reader, new HashMap<>(), failure);
        if (match == null) {
            // The whole line before the cursor is echoed, where Brigadier shows only the last ten
            // characters, prefixed by "..." when it cuts them.
            throw new CommandSyntaxException(failure.message + " at position " + failure.cursor + ": "
                    + input.substring(0, failure.cursor) + "<--[HERE]");
        }
        return match.command().run(new CommandContext<>(source, match.arguments()));
    }

    /** Tries each node at the cursor in turn; returns the first complete match, or null. */
    private Match<S> parse(List<ArgumentBuilder<S, ?>> nodes, StringReader reader,
                           Map<String, Object> arguments, Failure failure) {
        int start = reader.getCursor();
        if (nodes.isEmpty()) {
            failure.note(start, "Incorrect argument for command");
        }
        for (ArgumentBuilder<S, ?> node : nodes) {
            reader.setCursor(start);
            Map<String, Object> parsed = new HashMap<>(arguments);
            try {
                node.parse(reader, parsed);
            } catch (CommandSyntaxException e) {
                failure.note(start, e.getMessage());
                continue;
            }
            if (!reader.canRead()) {
                if (node.getCommand() != null) {
                    return new Match<>(node.getCommand(), parsed);
                }
                failure.note(reader.getCursor(), "Unknown or incomplete command");
                continue;
            }
            reader.skip();
            Match<S> deeper = parse(node.getArguments(), reader, parsed, failure);
            if (deeper != null) {
                return deeper;
            }
        }
        return null;
    }

    private record Match<S>(Command<S> command, Map<String, Object> arguments) {
    }

    /** The error found furthest along the line; that one is reported. */
    private static final class Failure {
        int cursor = -1;
        String message = "Unknown or incomplete command";

        void note(int at, String text) {
            if (at > cursor) {
                cursor = at;
                message = text;
            }
        }
    }
}
