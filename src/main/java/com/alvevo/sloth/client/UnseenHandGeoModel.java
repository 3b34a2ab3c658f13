/*
 * Points GeckoLib at the unseen hand entity's geometry, texture and animation files, all fixed
 * under the "reauthsloth" namespace and built once as constants.
 */
package com.alvevo.sloth.client;

import com.alvevo.sloth.entity.UnseenHandEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class UnseenHandGeoModel extends GeoModel<UnseenHandEntity> {

    private static final ResourceLocation GEO =
            new ResourceLocation("reauthsloth", "geo/unseen_hand.geo.json");
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("reauthsloth", "textures/entity/unseen_hand.png");
    private static final ResourceLocation ANIMATIONS =
            new ResourceLocation("reauthsloth", "animations/unseen_hand.animation.json");

    /**
     * The entity argument is never read, so every instance shares the same three resources.
     */
    @Override public ResourceLocation getModelResource(UnseenHandEntity hand)     { return GEO; }
    @Override public ResourceLocation getTextureResource(UnseenHandEntity hand)   { return TEXTURE; }
    @Override public ResourceLocation getAnimationResource(UnseenHandEntity hand) { return ANIMATIONS; }
}
