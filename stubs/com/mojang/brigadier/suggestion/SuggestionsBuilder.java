/*
 * Stand-in for Mojang's brigadier (not served): what a provider is given to collect completions in;
 * the stand-in's host asks for no completions, so none is made.
 */
package com.mojang.brigadier.suggestion;

public class SuggestionsBuilder {
}
