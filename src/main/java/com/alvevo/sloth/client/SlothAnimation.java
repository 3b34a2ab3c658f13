/*
 * Adds one animation layer to each client player through the player animation library, and lets
 * other client code start, stop or query an animation on that layer by entity id. register must
 * run before players are created, or layerOf finds no ModifierLayer and play and stop quietly do
 * nothing. play looks animations up by name under the reauthsloth namespace.
 */
package com.alvevo.sloth.client;

import com.alvevo.sloth.SlothMod;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.ModList;

/** One player animation layer, played from the client. */
public final class SlothAnimation {

    /**
     * Layer priority passed to the library when the factory is registered.
     */
    private static final int PRIORITY = 1200;

    private static final ResourceLocation LAYER = ResourceLocation.m_135820_("reauthsloth:sloth_layer");

    private SlothAnimation() {
    }

    public static void register() {
        // Every player gets a fresh empty ModifierLayer under LAYER.
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                LAYER, PRIORITY, player -> new ModifierLayer());
    }

    public static void stop(int entityId) {
        ModifierLayer<IAnimation> slot = layerOf(entityId);
        if (slot != null) {
            // Clearing the layer's animation ends whatever was playing on it.
            slot.setAnimation(null);
        }
    }

    public static void play(int entityId, String name) {
        // A null or empty name means stop, not a lookup.
        if (name == null || name.isEmpty()) {
            stop(entityId);
            return;
        }
        ModifierLayer<IAnimation> slot = layerOf(entityId);
        if (slot == null) {
            return;
        }
        ResourceLocation id = ResourceLocation.m_135820_("reauthsloth:" + name);
        // A name that yields no id is handled like an unknown animation: it is logged, and the
        // current animation keeps playing.
        KeyframeAnimation animation = id == null ? null : PlayerAnimationRegistry.getAnimation(id);
        if (animation == null) {
            SlothMod.LOGGER.warn("[Sloth] nessuna animazione del giocatore a {}", id);
            return;
        }
        // The new player replaces any animation already on the layer.
        slot.setAnimation(new KeyframeAnimationPlayer(animation)
                // Leave first person to the firstperson mod when it is loaded.
                .setFirstPersonMode(ModList.get().isLoaded("firstperson")
                        ? FirstPersonMode.DISABLED : FirstPersonMode.THIRD_PERSON_MODEL)
                .setFirstPersonConfiguration(new FirstPersonConfiguration()
                        .setShowRightArm(true).setShowLeftArm(true)));
    }

    /** Whether the entity is a player with an active animation on this layer. */
    public static boolean posing(Entity who) {
        if (!(who instanceof AbstractClientPlayer player)) {
            return false;
        }
        IAnimation slot = PlayerAnimationAccess.getPlayerAssociatedData(player).get(LAYER);
        if (!(slot instanceof ModifierLayer)) {
            return false;
        }
        IAnimation playing = ((ModifierLayer<?>) slot).getAnimation();
        // A finished animation left on the layer counts as not posing.
        return playing != null && playing.isActive();
    }

    private static ModifierLayer<IAnimation> layerOf(int entityId) {
        Minecraft client = Minecraft.m_91087_();
        // Without a client level there is no entity to find, so both play and stop become no-ops.
        if (client.f_91073_ == null) {
            return null;
        }
        Entity found = client.f_91073_.m_6815_(entityId);
        if (!(found instanceof AbstractClientPlayer player)) {
            return null;
        }
        IAnimation slot = PlayerAnimationAccess.getPlayerAssociatedData(player).get(LAYER);
        // Anything other than a ModifierLayer under LAYER, including a missing entry, yields null.
        return slot instanceof ModifierLayer ? (ModifierLayer<IAnimation>) slot : null;
    }
}
