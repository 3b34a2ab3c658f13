/*
 * Stand-in for Mojang's brigadier (not served): one completion's text.
 */
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final String text;

    public Suggestion(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
