/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): completions from a list of candidates; the
 * stand-in's host asks for none, so none are made.
 */
package net.minecraft.commands;

import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface SharedSuggestionProvider {
    /** suggest */
    static CompletableFuture<Suggestions> m_82981_(Stream<String> candidates, SuggestionsBuilder builder) {
        return CompletableFuture.completedFuture(new Suggestions());
    }
}
