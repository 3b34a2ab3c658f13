/*
 * Stand-in for Forge 1.20.1 (not served): common setup, posted on every mod bus after registration.
 */
package net.minecraftforge.fml.event.lifecycle;

import java.util.List;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
    public FMLCommonSetupEvent(List<Runnable> work) {
        super(work);
    }
}
