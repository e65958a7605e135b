// Stand-in for Brigadier's CommandDispatcher: holds the command tree, runs typed lines against it
// and lists suggestions for a partly typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Runs a line (without its leading slash) as the source and returns what the command returns. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        ArgumentBuilder<S, ?> node = parse(new StringReader(input), context);
        if (node == null || node.getCommand() == null)
            throw new CommandSyntaxException("Unknown or incomplete command: " + input + "<--[HERE]");
        return node.getCommand().run(context);
    }

    /** The suggestions for the last word of a partly typed line; none where the line before it cannot be read. */
    public List<String> getCompletionSuggestions(String input, S source) {
        int split = input.lastIndexOf(' ');
        String partial = input.substring(split + 1);
        CommandContext<S> context = new CommandContext<>(source);
        List<String> result = new ArrayList<>();
        try {
            ArgumentBuilder<S, ?> node = split < 0 ? null : parse(new StringReader(input.substring(0, split)), context);
            for (ArgumentBuilder<S, ?> child : visibleChildren(node, source)) {
                SuggestionsBuilder builder = new SuggestionsBuilder();
                child.listSuggestions(context, builder);
                for (String text : builder.buildFuture().join().getList())
                    if (text.startsWith(partial))
                        result.add(text);
            }
        } catch (CommandSyntaxException e) {
            result.clear();
        }
        return result;
    }

    /** Follows the line through the tree; the node it ends on, or null for an empty line. */
    private ArgumentBuilder<S, ?> parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = null;
        while (reader.canRead()) {
            if (node != null)
                reader.skip(); // the space between two arguments
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException error = null;
            int start = reader.getCursor();
            for (ArgumentBuilder<S, ?> child : visibleChildren(node, context.getSource())) {
                try {
                    if (child.parse(reader, context) && (!reader.canRead() || reader.peek() == ' ')) {
                        next = child;
                        break;
                    }
                } catch (CommandSyntaxException e) {
                    error = e;
                }
                reader.setCursor(start);
            }
            if (next == null)
                throw error != null ? error : new CommandSyntaxException(
                        (node == null ? "Unknown command: " : "Incorrect argument for command: ")
                        + reader.readUnquotedString() + "<--[HERE]");
            node = next;
        }
        return node;
    }

    /** The children of a node (the roots for null) that the source passes the requires check of; the others are unknown to it. */
    private List<ArgumentBuilder<S, ?>> visibleChildren(ArgumentBuilder<S, ?> node, S source) {
        return (node == null ? roots : node.getChildren()).stream()
                .filter(child -> child.getRequirement().test(source)).toList();
    }
}
