/*
 * Stand-in for GeckoLib 4 (not served): the animation managers of one animatable, each built on
 * first use from the animatable's controllers.
 */
package software.bernie.geckolib.core.animatable.instance;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;

public class AnimatableInstanceCache {
    protected final GeoAnimatable animatable;
    private final boolean perId;
    private final Map<Long, AnimatableManager<?>> managers = new HashMap<>();

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
        // As in GeckoLib, an entity is its own single instance: one manager whatever the id.
        this.perId = !(animatable instanceof Entity);
    }

    @SuppressWarnings("unchecked")
    public <T extends GeoAnimatable> AnimatableManager<T> getManagerForId(long uniqueId) {
        return (AnimatableManager<T>) managers.computeIfAbsent(perId ? uniqueId : 0L,
                id -> new AnimatableManager<>(animatable));
    }
}
