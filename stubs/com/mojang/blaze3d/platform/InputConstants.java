/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): input keys, by GLFW key code or mouse button.
 */
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }

    public record Key(Type type, int value) {
        /** getValue */
        public int m_84873_() { return value; }
    }

    /** getKey: by key code, or by scan code when the key code is unknown (-1). */
    public static Key m_84827_(int keyCode, int scanCode) {
        return keyCode == -1 ? new Key(Type.SCANCODE, scanCode) : new Key(Type.KEYSYM, keyCode);
    }
}
