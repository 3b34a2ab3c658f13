/*
 * Stand-in for GeckoLib 4 (not served): a bone's rotation and offset at one moment.
 */
package software.bernie.geckolib.core.state;

/**
 * Holds rotation and offset only; GeckoLib's BoneSnapshot also holds scale.
 */
public class BoneSnapshot {
    private final float rotX;
    private final float rotY;
    private final float rotZ;
    private final float offsetX;
    private final float offsetY;
    private final float offsetZ;

    public BoneSnapshot(float rotX, float rotY, float rotZ, float offsetX, float offsetY, float offsetZ) {
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float getOffsetZ() {
        return offsetZ;
    }
}
