/*
 * Stand-in for playerAnimator (not served): plays a keyframe animation, one tick at a time, until
 * its stop tick unless it loops. The stand-in draws no first person, so how it shows there is not kept.
 */
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation data;
    private int currentTick;
    private boolean isRunning = true;

    public KeyframeAnimationPlayer(KeyframeAnimation animation) {
        this.data = animation;
        this.currentTick = animation.beginTick;
    }

    public KeyframeAnimationPlayer setFirstPersonMode(FirstPersonMode mode) {
        return this;
    }

    public KeyframeAnimationPlayer setFirstPersonConfiguration(FirstPersonConfiguration configuration) {
        return this;
    }

    @Override
    public boolean isActive() {
        return isRunning;
    }

    @Override
    public void tick() {
        if (!isRunning) return;
        currentTick++;
        if (data.isInfinite && currentTick > data.endTick) currentTick = data.returnToTick;
        if (!data.isInfinite && currentTick >= data.stopTick) isRunning = false;
    }
}
