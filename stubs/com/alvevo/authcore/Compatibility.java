/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: how well each
 * player fits each authority, 0 to 100 (50 until something moves it), kept under PlayerPersisted.
 */
package com.alvevo.authcore;

import com.alvevo.authcore.api.Authority;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class Compatibility {
    private static final String PERSISTED = "PlayerPersisted";
    private static final String TAG = "AuthCompatibility";
    public static final int DEFAULT = 50;
    /** Below this a bearer is unfit for the authority. */
    public static final int UNFIT_BELOW = 40;
    /** Each this many points under UNFIT_BELOW add one to the strain factor. */
    private static final int STRAIN_STEP = 10;

    private Compatibility() {
    }

    public static int get(Player player, ResourceLocation id) {
        CompoundTag all = player.getPersistentData().m_128469_(PERSISTED).m_128469_(TAG);
        return all.m_128441_(id.toString()) ? all.m_128451_(id.toString()) : DEFAULT;
    }

    /** Moves the player's fit for the authority by delta, within 0..100; returns the new value. */
    public static int shift(Player player, ResourceLocation id, int delta) {
        int value = Math.max(0, Math.min(100, get(player, id) + delta));
        CompoundTag forge = player.getPersistentData();
        CompoundTag root = forge.m_128469_(PERSISTED);
        forge.m_128365_(PERSISTED, root);
        CompoundTag all = root.m_128469_(TAG);
        root.m_128365_(TAG, all);
        all.m_128405_(id.toString(), value);
        return value;
    }

    public static boolean isUnfit(Player player, Authority authority) {
        return get(player, authority.id()) < UNFIT_BELOW;
    }

    /** 0 while fit; then 1 for 39..30, 2 for 29..20, 3 for 19..10, 4 below 10. */
    public static int strainFactor(Player player, Authority authority) {
        int fit = get(player, authority.id());
        return fit >= UNFIT_BELOW ? 0 : 1 + (UNFIT_BELOW - 1 - fit) / STRAIN_STEP;
    }

    /** The damage the authority deals through the player, in percent: 50 + fit, times CoreConfig.DAMAGE_MULTIPLIER. */
    public static float damageScale(Player player, Authority authority) {
        return (float) ((50 + get(player, authority.id())) * CoreConfig.DAMAGE_MULTIPLIER.get());
    }
}
