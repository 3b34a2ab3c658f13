/*
 * Stand-in for GeckoLib 4 (not served): a queue of named animations, each played once, held on its
 * last frame, or looped.
 */
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    private final List<Stage> animationList = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        animationList.add(new Stage(animationName, "PLAY_ONCE"));
        return this;
    }

    public RawAnimation thenPlayAndHold(String animationName) {
        animationList.add(new Stage(animationName, "HOLD_ON_LAST_FRAME"));
        return this;
    }

    public RawAnimation thenLoop(String animationName) {
        animationList.add(new Stage(animationName, "LOOP"));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return animationList;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RawAnimation raw && raw.animationList.equals(animationList);
    }

    @Override
    public int hashCode() {
        return animationList.hashCode();
    }

    /**
     * The loop type is a plain string here, while GeckoLib's Stage holds an Animation.LoopType and
     * a wait length.
     */
    public record Stage(String animationName, String loopType) {
    }
}
