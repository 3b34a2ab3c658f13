/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: who wears whose
 * skin (a possessing bearer wears its host's face), told to every client.
 */
package com.alvevo.authcore.api;

import com.alvevo.authcore.AuthNetwork;
import com.alvevo.authcore.CoreEvents;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class WornSkins {
    /** Server to client: wearer now wears face (faceId and faceName), or its own skin when faceId is null. */
    public record SkinMsg(UUID wearer, UUID faceId, String faceName) {
    }

    /** Client side: receives each SkinMsg (the skin renderer keeps it). */
    public static Consumer<SkinMsg> onSkin = m -> { };

    private static final Map<UUID, GameProfile> WORN = new ConcurrentHashMap<>();

    private WornSkins() {
    }

    public static void registerMessages() {
        AuthNetwork.toClient(SkinMsg.class, (m, b) -> {
            b.m_130077_(m.wearer());
            b.writeBoolean(m.faceId() != null);
            if (m.faceId() != null) b.m_130077_(m.faceId()).m_130070_(m.faceName());
        }, b -> {
            UUID wearer = b.m_130259_();
            return b.readBoolean() ? new SkinMsg(wearer, b.m_130259_(), b.m_130277_())
                    : new SkinMsg(wearer, null, null);
        }, m -> onSkin.accept(m));
    }

    /** The wearer shows face's skin from now on. */
    public static void wear(Player wearer, GameProfile face) {
        WORN.put(wearer.m_20148_(), face);
        broadcast(new SkinMsg(wearer.m_20148_(), face.getId(), face.getName()));
    }

    /** The wearer shows its own skin again. */
    public static void clear(UUID wearer) {
        if (WORN.remove(wearer) != null) broadcast(new SkinMsg(wearer, null, null));
    }

    /** The face the player wears, or null for its own. */
    public static GameProfile worn(UUID wearer) {
        return WORN.get(wearer);
    }

    /** Tells a player who just joined every face worn now. */
    public static void sendAll(ServerPlayer player) {
        WORN.forEach((wearer, face) -> AuthNetwork.send(player, new SkinMsg(wearer, face.getId(), face.getName())));
    }

    private static void broadcast(SkinMsg message) {
        MinecraftServer server = CoreEvents.server();
        if (server == null) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) AuthNetwork.send(player, message);
    }
}
