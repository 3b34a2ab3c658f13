/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a named vertex layout and the primitive
 * modes.
 */
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        LINES,
        DEBUG_LINES,
        QUADS
    }
}
