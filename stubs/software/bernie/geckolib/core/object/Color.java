/*
 * Stand-in for GeckoLib 4 (not served): an ARGB colour.
 */
package software.bernie.geckolib.core.object;

public record Color(int argbInt) {
    public static final Color WHITE = new Color(0xFFFFFFFF);

    public static Color ofRGBA(float red, float green, float blue, float alpha) {
        // Inputs outside 0..1 are clamped here, so 1.2 gives 255, where GeckoLib keeps only the
        // low eight bits of the scaled value.
        return new Color(channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue));
    }

    private static int channel(float value) {
        return (int) (Math.max(0, Math.min(1, value)) * 255 + 0.5f);
    }

    public float getRedFloat() {
        return (argbInt >> 16 & 0xFF) / 255f;
    }

    public float getGreenFloat() {
        return (argbInt >> 8 & 0xFF) / 255f;
    }

    public float getBlueFloat() {
        return (argbInt & 0xFF) / 255f;
    }

    public float getAlphaFloat() {
        return (argbInt >>> 24) / 255f;
    }
}
