/*
 * Stand-in for playerAnimator (not served): each client player's animation layers, made on first
 * use from the registered factories.
 */
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.IAnimation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationAccess {
    private static final Map<AbstractClientPlayer, PlayerAssociatedAnimationData> DATA = new WeakHashMap<>();

    private PlayerAnimationAccess() {
    }

    public static PlayerAssociatedAnimationData getPlayerAssociatedData(AbstractClientPlayer player) {
        // A player's layers are made on this first call; playerAnimator makes them when the player
        // is constructed.
        return DATA.computeIfAbsent(player, PlayerAssociatedAnimationData::new);
    }

    public static final class PlayerAssociatedAnimationData {
        private final Map<ResourceLocation, IAnimation> layers = new LinkedHashMap<>();

        private PlayerAssociatedAnimationData(AbstractClientPlayer player) {
            for (PlayerAnimationFactory.FactoryHolder.Registered made : PlayerAnimationFactory.ANIMATION_DATA_FACTORY.factories) {
                IAnimation layer = made.factory().invoke(player);
                if (layer != null) layers.put(made.id(), layer);
            }
        }

        public IAnimation get(ResourceLocation id) {
            return layers.get(id);
        }

        // Host entry: called each client tick for each client player.
        public void tick() {
            layers.values().forEach(IAnimation::tick);
        }
    }
}
