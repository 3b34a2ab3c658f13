/*
 * Stand-in for playerAnimator (not served): makes a player's animation layer; the registered
 * factories build each player's layers.
 */
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.IAnimation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Keeps registered factories sorted by ascending priority after each add; a repeated id adds
 * another entry.
 */
@FunctionalInterface
public interface PlayerAnimationFactory {
    FactoryHolder ANIMATION_DATA_FACTORY = new FactoryHolder();

    IAnimation invoke(AbstractClientPlayer player);

    final class FactoryHolder {
        final List<Registered> factories = new ArrayList<>();

        private FactoryHolder() {
        }

        public void registerFactory(ResourceLocation id, int priority, PlayerAnimationFactory factory) {
            factories.add(new Registered(id, priority, factory));
            factories.sort(Comparator.comparingInt(Registered::priority));
        }

        record Registered(ResourceLocation id, int priority, PlayerAnimationFactory factory) {
        }
    }
}
