/*
 * Stand-in for Forge 1.20.1 (not served): client setup, posted on every mod bus after common setup on a client.
 */
package net.minecraftforge.fml.event.lifecycle;

import java.util.List;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent(List<Runnable> work) {
        super(work);
    }
}
