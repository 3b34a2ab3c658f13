/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the game window, 1280x720 pixels at GUI scale 2.
 */
package com.mojang.blaze3d.platform;

public class Window {
    /** getWidth, getHeight: in pixels */
    public int m_85441_() { return 1280; }

    public int m_85442_() { return 720; }

    /** getGuiScaledWidth, getGuiScaledHeight */
    public int m_85445_() { return 640; }

    public int m_85446_() { return 360; }
}
