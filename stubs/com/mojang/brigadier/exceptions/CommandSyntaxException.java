/*
 * Stand-in for Mojang's brigadier (not served): the error a command's parse or run throws.
 */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    /** With the input and the cursor where it went wrong, getMessage adds where that was. */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (input == null || cursor < 0) return message;
        int at = Math.min(cursor, input.length());
        String before = input.substring(Math.max(0, at - 10), at);
        return message + " at position " + at + ": " + (at > 10 ? "..." : "") + before + "<--[HERE]";
    }
}
