/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the sonar. A
 * body the registered tests call "deaf" hears the world only through the sonar: each sound near it
 * reaches its client as a ping (the room where it was, and the body that made it), rate limited.
 */
package com.alvevo.authcore.sonar;

import com.alvevo.authcore.AuthNetwork;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class Sonar {
    /** How far a sound reaches a listener, in blocks. */
    private static final double EARSHOT = 32.0;
    /** Fewest ticks between two pings of one listener for one source (-1 for the room). */
    private static final long APART = 6;

    /** Server to client: a sound at x, y, z; room when the place is pinged, body the entity id heard or -1. */
    public record PingMsg(float x, float y, float z, boolean room, int body) {
    }

    /** Client side: receives each ping (SonarView draws it). */
    public static Consumer<PingMsg> onPing = m -> { };

    private static final List<Predicate<Player>> DEAF = new CopyOnWriteArrayList<>();
    /** Listener UUID + ":" + source id -> game time of its last ping. */
    private static final Map<String, Long> LAST = new ConcurrentHashMap<>();

    private Sonar() {
    }

    public static void registerMessages() {
        AuthNetwork.toClient(PingMsg.class,
                (m, b) -> b.writeFloat(m.x()).writeFloat(m.y()).writeFloat(m.z())
                        .writeBoolean(m.room()).writeInt(m.body()),
                b -> new PingMsg(b.readFloat(), b.readFloat(), b.readFloat(), b.readBoolean(), b.readInt()),
                m -> onPing.accept(m));
    }

    /** Players for whom test holds listen through the sonar. */
    public static void deafWhen(Predicate<Player> test) {
        DEAF.add(test);
    }

    public static boolean deaf(Player body) {
        for (Predicate<Player> test : DEAF) if (test.test(body)) return true;
        return false;
    }

    /** A sound at where, made by source (or null): pings every deaf player in earshot. */
    public static void heard(ServerLevel level, Vec3 where, Entity source) {
        if (DEAF.isEmpty()) return;
        long now = level.m_46467_();
        for (Player player : level.m_6907_()) {
            if (!(player instanceof ServerPlayer listener) || listener.m_20238_(where) > EARSHOT * EARSHOT
                    || !deaf(listener)) continue;
            boolean room = ready(listener, -1, now);
            int body = source != null && source != listener && ready(listener, source.m_19879_(), now)
                    ? source.m_19879_() : -1;
            if (!room && body < 0) continue;
            AuthNetwork.send(listener,
                    new PingMsg((float) where.f_82479_, (float) where.f_82480_, (float) where.f_82481_, room, body));
        }
    }

    private static boolean ready(ServerPlayer listener, int source, long now) {
        String key = listener.m_20148_() + ":" + source;
        Long last = LAST.get(key);
        if (last != null && now - last < APART) return false;
        LAST.put(key, now);
        return true;
    }

    /** Drops the player's rate-limit records. */
    public static void forget(Player player) {
        String prefix = player.m_20148_() + ":";
        LAST.keySet().removeIf(k -> k.startsWith(prefix));
    }
}
