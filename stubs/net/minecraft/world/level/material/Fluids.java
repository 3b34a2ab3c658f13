/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): empty, water and lava.
 */
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid f_76191_ = new Fluid();
    public static final Fluid f_76193_ = new Fluid();
    public static final Fluid f_76195_ = new Fluid();
    public static final FluidState EMPTY_STATE = new FluidState(f_76191_);
    public static final FluidState WATER_STATE = new FluidState(f_76193_);

    private Fluids() {
    }
}
