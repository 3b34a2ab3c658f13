/*
 * Stand-in for GeckoLib 4 (not served): an animatable entity.
 */
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoEntity extends GeoAnimatable {
}
