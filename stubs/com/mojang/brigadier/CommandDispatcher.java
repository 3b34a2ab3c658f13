/*
 * Stand-in for Mojang's brigadier (not served): holds the command tree, parses typed text
 * through it and runs the command it reaches.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>(null, source -> true) {
        @Override
        public String getName() {
            return "";
        }

        @Override
        public void parse(StringReader reader, Map<String, Object> arguments) {
            throw new UnsupportedOperationException("the root parses nothing");
        }
    };

    /** Adds a top-level literal; one already registered under the same name absorbs it. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return built;
    }

    /** Parses input (no leading slash) for source and runs the command reached, returning its result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseNodes(root, new StringReader(input), source, new Parse<>(Map.of(), null, 0, null, Map.of()));
        if (parse.reader.canRead()) {
            if (parse.errors.size() == 1) throw parse.errors.values().iterator().next();
            throw new CommandSyntaxException(parse.depth == 0 ? "Unknown or incomplete command" : "Incorrect argument for command",
                    input, parse.reader.getCursor());
        }
        if (parse.command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, parse.reader.getCursor());
        }
        return parse.command.run(new CommandContext<>(source, parse.arguments));
    }

    /**
     * Tries each relevant child of node at the reader's cursor (those the source may not use are
     * skipped), goes on below every child that parsed, and keeps the best outcome: input used up
     * beats input left over, then no errors beats errors, then the earlier sibling wins. When no
     * child parses, the outcome stops at node with the children's errors.
     */
    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, S source, Parse<S> sofar) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<Parse<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(original);
            Map<String, Object> arguments = new LinkedHashMap<>(sofar.arguments);
            try {
                child.parse(reader, arguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            Parse<S> here = new Parse<>(arguments, child.getCommand(), sofar.depth + 1, reader, Map.of());
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, source, here));
            } else {
                potentials.add(here);
            }
        }
        if (potentials.isEmpty()) return new Parse<>(sofar.arguments, sofar.command, sofar.depth, original, errors);
        potentials.sort((a, b) -> a.rank() - b.rank());
        return potentials.get(0);
    }

    /** Where one way through the tree got to: values so far, the command to run, nodes passed. */
    private record Parse<S>(Map<String, Object> arguments, Command<S> command, int depth, StringReader reader,
            Map<CommandNode<S>, CommandSyntaxException> errors) {
        int rank() {
            return (reader.canRead() ? 2 : 0) + (errors.isEmpty() ? 0 : 1);
        }
    }
}
