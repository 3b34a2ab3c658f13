/*
 * Stand-in for Forge 1.20.1 (not served): the dig actions the mod asks tools about.
 */
package net.minecraftforge.common;

public final class ToolActions {
    public static final ToolAction PICKAXE_DIG = new ToolAction("pickaxe_dig");
    public static final ToolAction AXE_DIG = new ToolAction("axe_dig");
    public static final ToolAction SHOVEL_DIG = new ToolAction("shovel_dig");
    public static final ToolAction HOE_DIG = new ToolAction("hoe_dig");
    public static final ToolAction SHEARS_DIG = new ToolAction("shears_dig");

    private ToolActions() {
    }
}
