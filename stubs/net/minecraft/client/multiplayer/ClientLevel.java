/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the client's level: it shows the server
 * level's blocks and clock, and each tick mirrors the server level's entities into client copies.
 */
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    /** Per client copy, the server's glowing flag last mirrored. */
    private static final Map<Entity, Boolean> GLOW_SENT = new WeakHashMap<>();
    private Level source;

    public ClientLevel(Level source) {
        super(true);
        this.source = source;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) { return source.m_8055_(pos); }

    /** entitiesForRendering */
    public Iterable<Entity> m_104735_() { return all(); }

    // Each tick: the server level's clock, and a client copy of each of its entities (self, this client's
    // server player, is the local player me) with its id, UUID and state; copies whose entity went are removed.
    public void mirror(Level from, Player self, LocalPlayer me) {
        source = from;
        gameTime = from.m_46467_();
        dayTime = from.m_46468_();
        Set<Integer> seen = new HashSet<>();
        for (Entity s : from.all()) {
            if (s.m_213877_()) continue;
            Entity c = s == self ? me : entities.get(s.m_19879_());
            if (c == null && (c = copyOf(s)) == null) continue;
            if (entities.get(s.m_19879_()) != c) {
                entities.values().remove(c);
                c.mirrorOf(s);
                m_7967_(c);
                c.m_6034_(s.m_20185_(), s.m_20186_(), s.m_20189_());
            }
            seen.add(s.m_19879_());
            copy(s, c, c == me);
        }
        entities.values().removeIf(c -> {
            boolean gone = c != me && !seen.contains(c.m_19879_());
            if (gone) c.m_146870_();
            return gone;
        });
    }

    private Entity copyOf(Entity s) {
        if (s instanceof Player p) return new RemotePlayer(this, p.m_36316_());
        if (s instanceof ItemEntity item) return new ItemEntity(this, s.m_20185_(), s.m_20186_(), s.m_20189_(), item.m_32055_().m_41777_());
        return s.m_6095_().m_20615_(this);
    }

    // The local player (mine false) moves and turns by the client itself, as in Minecraft: its position,
    // rotation and motion are not copied.
    private static void copy(Entity s, Entity c, boolean mine) {
        if (!mine) {
            c.setOldPosAndRot();
            c.m_6034_(s.m_20185_(), s.m_20186_(), s.m_20189_());
            c.m_146922_(s.m_146908_());
            c.m_146926_(s.m_146909_());
            c.m_20256_(s.m_20184_());
            c.setOnGround(s.m_20096_());
        }
        c.f_19797_ = s.f_19797_;
        c.m_6858_(s.m_20142_());
        c.m_20282_(s.m_6069_());
        c.m_6842_(s.isInvisible());
        // Glowing is a shared flag, sent only when it changes on the server; until then the client keeps its own.
        if (!Objects.equals(GLOW_SENT.put(c, s.m_142038_()), s.m_142038_())) c.m_146915_(s.m_142038_());
        c.m_20242_(s.m_20068_());
        c.f_19804_.copyFrom(s.f_19804_);
        if (c instanceof LivingEntity l && s instanceof LivingEntity o) {
            l.f_20884_ = l.f_20883_;
            l.f_20886_ = l.f_20885_;
            l.mirrorEffectsAndAttributes(o);
            l.m_21153_(o.m_21223_());
            if (!mine) {
                l.f_20883_ = o.f_20883_;
                l.f_20885_ = o.f_20885_;
            }
            l.f_20916_ = o.f_20916_;
            // What the hands hold, as the server's equipment and inventory updates tell; a player's main hand is its
            // selected inventory slot.
            for (InteractionHand hand : InteractionHand.values()) l.setItemInHand(hand, o.m_21120_(hand).m_41777_());
            if (c instanceof Player p) p.m_150109_().m_6836_(p.m_150109_().f_35977_, o.m_21205_().m_41777_());
        }
        if (c.m_6144_() != s.m_6144_()) c.m_20260_(s.m_6144_());
        if (c.m_20089_() != s.m_20089_()) c.m_20124_(s.m_20089_());
    }
}
