/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the divine
 * protections each player owns, by id, kept under PlayerPersisted.
 */
package com.alvevo.authcore.divine;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class DivineData {
    private static final String PERSISTED = "PlayerPersisted";
    private static final String TAG = "AuthDivine";

    private DivineData() {
    }

    /** The ids of the divine protections the player owns. */
    public static Set<ResourceLocation> ownedIds(Player player) {
        ListTag list = player.getPersistentData().m_128469_(PERSISTED).m_128437_(TAG, Tag.TAG_STRING);
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.m_135820_(list.m_128778_(i));
            if (id != null) ids.add(id);
        }
        return ids;
    }
}
