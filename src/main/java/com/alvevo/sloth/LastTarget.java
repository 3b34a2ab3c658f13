/*
 * Records, on each hurt event that passes the level check, the last entity each player hit and the
 * last living entity that hit each player. Both records are kept as UUIDs in static maps. of
 * prefers the struck record and falls back to the struck-by one, and resolve checks each for being
 * found, alive and within range. Newer hits overwrite entries, and only forget removes them.
 */
package com.alvevo.sloth;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The
 *  named target for a coded:false ability — read from the bearer's last fight:
 *  what they last hit, else what last hit them.
 */
@Mod.EventBusSubscriber(modid = "reauthsloth")
public final class LastTarget
{
    private static final Map<UUID, UUID> STRUCK = new HashMap<>();      // bearer -> who they hit
    private static final Map<UUID, UUID> STRUCK_BY = new HashMap<>();   // bearer -> who hit them

    private LastTarget() {}

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event)
    {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) return;

        // Any player attacker is recorded, bearer or not, and the victim can be any living entity.
        if (event.getSource().m_7639_() instanceof Player attacker)
            STRUCK.put(attacker.m_20148_(), victim.m_20148_());
        if (victim instanceof Player hit && event.getSource().m_7639_() instanceof LivingEntity src)
            STRUCK_BY.put(hit.m_20148_(), src.m_20148_());
    }

    /** The bearer's named target right now: what they last struck, else what
     *  struck them — alive, loaded and within {@code range}. Null if neither qualifies.
     */
    public static LivingEntity of(ServerPlayer bearer, double range)
    {
        LivingEntity t = resolve(bearer, STRUCK.get(bearer.m_20148_()), range);
        // A struck target that fails does not block the fallback: if it is 20 blocks away with a
        // range of 16, the last attacker is tried next.
        return t != null ? t : resolve(bearer, STRUCK_BY.get(bearer.m_20148_()), range);
    }

    private static LivingEntity resolve(ServerPlayer bearer, UUID id, double range)
    {
        if (id == null) return null;
        // A missing or dead target returns null but its UUID stays stored, so it can qualify again
        // later.
        if (!(bearer.m_284548_().m_8791_(id) instanceof LivingEntity le && le.m_6084_())) return null;
        return le.m_20270_(bearer) > range ? null : le;
    }

    public static void forget(Player player)
    {
        STRUCK.remove(player.m_20148_());
        STRUCK_BY.remove(player.m_20148_());
    }
}
