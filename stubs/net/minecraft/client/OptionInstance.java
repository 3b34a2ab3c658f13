/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): one option's value.
 */
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    /** get */
    public T m_231551_() { return value; }
}
