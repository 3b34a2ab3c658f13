/*
 * Stand-in for GeckoLib 4 (not served): a loaded geo model, as its tree of bones.
 */
package software.bernie.geckolib.cache.object;

import java.util.List;

public record BakedGeoModel(List<GeoBone> topLevelBones) {
}
