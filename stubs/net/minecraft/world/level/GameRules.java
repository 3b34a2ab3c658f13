/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the boolean game rules, by key. Nothing in
 * the stand-in sets a rule, so each keeps its default.
 */
package net.minecraft.world.level;

public class GameRules {
    /** mobGriefing */
    public static final Key f_46132_ = new Key(true);

    public boolean m_46207_(Key key) { return key.defaultValue(); }

    public record Key(boolean defaultValue) {
    }
}
