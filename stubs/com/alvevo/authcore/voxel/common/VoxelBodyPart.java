/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the six parts of
 * a voxel body, each a grid of skin pixels (the sizes of a player model's boxes) with its fresh
 * masks: the shell (outer voxels), the flesh (inner voxels) and the skeleton (the middle column).
 */
package com.alvevo.authcore.voxel.common;

import java.util.BitSet;

import net.minecraft.world.phys.Vec3;

public enum VoxelBodyPart {
    HEAD(8, 8, 8, 1.75),
    BODY(8, 12, 4, 1.125),
    RIGHT_ARM(4, 12, 4, 1.125),
    LEFT_ARM(4, 12, 4, 1.125),
    RIGHT_LEG(4, 12, 4, 0.375),
    LEFT_LEG(4, 12, 4, 0.375);

    private final int width;
    private final int height;
    private final int depth;
    /** Height of the part's middle above the feet of a standing 1.8-block body. */
    private final double middle;

    VoxelBodyPart(int width, int height, int depth, double middle) {
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.middle = middle;
    }

    public int volume() { return width * height * depth; }

    public int index(int x, int y, int z) { return (y * depth + z) * width + x; }

    /** Where the part's middle sits relative to the feet of a standing body. */
    public Vec3 offset() { return new Vec3(0, middle, 0); }

    public BitSet createFreshShellMask() {
        return mask(false);
    }

    public BitSet createFreshFleshMask() {
        return mask(true);
    }

    public BitSet skeletonMask() {
        BitSet bones = new BitSet(volume());
        for (int y = 1; y < height - 1; y++) bones.set(index(width / 2, y, depth / 2));
        return bones;
    }

    /** Every voxel on the box's surface (inner false) or inside it (inner true). */
    private BitSet mask(boolean inner) {
        BitSet mask = new BitSet(volume());
        for (int y = 0; y < height; y++) {
            for (int z = 0; z < depth; z++) {
                for (int x = 0; x < width; x++) {
                    boolean surface = x == 0 || y == 0 || z == 0 || x == width - 1 || y == height - 1 || z == depth - 1;
                    if (surface != inner) mask.set(index(x, y, z));
                }
            }
        }
        return mask;
    }
}
