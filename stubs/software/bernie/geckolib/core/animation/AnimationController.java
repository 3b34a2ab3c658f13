/*
 * Stand-in for GeckoLib 4 (not served): asks its handler each frame which animation to play, and
 * keeps it.
 */
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationController<T extends GeoAnimatable> {
    private final String name;
    private final AnimationStateHandler<T> stateHandler;
    private RawAnimation currentRawAnimation;

    /** The animatable and the transition are not kept: the stand-in blends no animations. */
    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
        this.name = name;
        this.stateHandler = handler;
    }

    public String getName() {
        return name;
    }

    public AnimationController<T> transitionLength(int ticks) {
        return this;
    }

    public void setAnimation(RawAnimation animation) {
        currentRawAnimation = animation;
    }

    public RawAnimation getCurrentRawAnimation() {
        return currentRawAnimation;
    }

    // Stand-in step: one run of the handler for this frame.
    public PlayState process(AnimationState<T> state) {
        return stateHandler.handle(state.withController(this));
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
