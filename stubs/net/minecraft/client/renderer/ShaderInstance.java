/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a named core shader program.
 */
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    /** clear */
    public void m_173362_() {
    }

    @Override
    public String toString() {
        return name;
    }
}
