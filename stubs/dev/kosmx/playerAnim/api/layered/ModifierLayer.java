/*
 * Stand-in for playerAnimator (not served): a layer holding one replaceable animation.
 */
package dev.kosmx.playerAnim.api.layered;

/**
 * Unlike playerAnimator's, this stub keeps no modifiers or fades.
 */
public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private T animation;

    public ModifierLayer() {
    }

    public void setAnimation(T animation) {
        this.animation = animation;
    }

    public T getAnimation() {
        return animation;
    }

    @Override
    public boolean isActive() {
        return animation != null && animation.isActive();
    }

    @Override
    public void tick() {
        if (animation != null) animation.tick();
    }
}
