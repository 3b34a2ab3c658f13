/*
 * Stand-in for Mojang's brigadier (not served): the completions a provider produced; the stand-in's
 * host asks for none, so none are kept.
 */
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
