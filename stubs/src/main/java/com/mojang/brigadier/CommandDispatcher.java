// Stand-in for Brigadier's CommandDispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the command tree and executes single-space separated command lines (no leading slash).
 * Nodes whose requirement fails for the source are skipped; literals are tried before arguments.
 */
public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";

    private final CommandNode<S> root = new CommandNode<>(null, s -> true) {
        @Override
        public String getName() { return ""; }

        @Override
        public boolean parse(StringReader reader, Map<String, Object> arguments) { return false; }
    };

    /** Adds the literal tree under the root, merging with an existing literal of the same name. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            int nodeEnd = reader.getCursor();
            if (node != root) reader.skip(); // the single separating space
            CommandNode<S> next = parseChild(node, reader, source, arguments);
            if (next == null) {
                reader.setCursor(nodeEnd);
                throw new CommandSyntaxException(UNKNOWN, reader);
            }
            node = next;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException(UNKNOWN, reader);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Returns the first visible child that parses at the cursor, or null; rethrows the first argument error. */
    private CommandNode<S> parseChild(CommandNode<S> node, StringReader reader, S source,
                                      Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        for (boolean literals : new boolean[] {true, false}) {
            for (CommandNode<S> child : node.getChildren()) {
                if ((child instanceof LiteralCommandNode) != literals || !child.canUse(source)) continue;
                try {
                    if (child.parse(reader, arguments)) return child;
                } catch (CommandSyntaxException e) {
                    if (error == null) error = e;
                }
                reader.setCursor(start);
            }
        }
        if (error != null) throw error;
        return null;
    }
}
