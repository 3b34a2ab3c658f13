/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the voxels a body
 * still has, by part and layer (shell, flesh, skeleton).
 */
package com.alvevo.authcore.voxel.common;

import java.util.BitSet;
import java.util.EnumMap;
import java.util.Map;

public final class VoxelDamageState {
    private final Map<VoxelBodyPart, BitSet[]> layers = new EnumMap<>(VoxelBodyPart.class);

    /** A whole body. */
    public VoxelDamageState() {
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            layers.put(part, new BitSet[] {part.createFreshShellMask(), part.createFreshFleshMask(),
                    part.skeletonMask()});
        }
    }

    /** The live layer sets: change them in place. */
    public BitSet shell(VoxelBodyPart part) { return layers.get(part)[0]; }

    public BitSet flesh(VoxelBodyPart part) { return layers.get(part)[1]; }

    public BitSet skeleton(VoxelBodyPart part) { return layers.get(part)[2]; }

    /** Takes every voxel of the part away. */
    public void remove(VoxelBodyPart part) {
        for (BitSet layer : layers.get(part)) layer.clear();
    }
}
