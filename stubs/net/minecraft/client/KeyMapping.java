/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a named key binding, held or not, with the presses not yet consumed.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final InputConstants.Key key;
    private boolean down;
    private int clicks;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int code, String category) {
        this.name = name;
        this.key = new InputConstants.Key(type, code);
    }

    /** getName */
    public String m_90860_() { return name; }

    public InputConstants.Key getKey() { return key; }

    /** isDown */
    public boolean m_90857_() { return down; }

    /** consumeClick */
    public boolean m_90859_() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /** matches(keyCode, scanCode) */
    public boolean m_90832_(int keyCode, int scanCode) {
        return key.equals(InputConstants.m_84827_(keyCode, scanCode));
    }

    public boolean isActiveAndMatches(InputConstants.Key other) { return key.equals(other); }

    // The host presses (counting a click) or releases it.
    public void press(boolean down) {
        if (down) clicks++;
        this.down = down;
    }
}
