/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: interactive
 * scenes. A mod registers a scene's Handler; start puts a player in it and tells the client, the
 * client's buttons and scrolls reach the handler while it lasts, and stop ends it.
 */
package com.alvevo.authcore.cinema;

import com.alvevo.authcore.AuthNetwork;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class Interactive {
    /** How a scene ended. */
    public enum End { DONE, HURT }

    /** A scene's server side: the player's inputs, and its end. */
    public interface Handler {
        default void button(ServerPlayer who, int button, boolean down) {
        }

        default void scroll(ServerPlayer who, double sy) {
        }

        default void ended(ServerPlayer who, End how) {
        }
    }

    /** Server to client: the scene the player is in now ("" for none). */
    public record SceneMsg(String scene) {
    }

    /** Client to server: a button went down or up in the scene. */
    public record ButtonMsg(int button, boolean down) {
    }

    /** Client to server: a scroll in the scene. */
    public record ScrollMsg(double sy) {
    }

    /** Client side: receives each SceneMsg (InteractiveClient keeps it). */
    public static Consumer<SceneMsg> onScene = m -> { };

    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();
    private static final Map<UUID, String> ACTIVE = new ConcurrentHashMap<>();

    private Interactive() {
    }

    public static void registerMessages() {
        AuthNetwork.toClient(SceneMsg.class, (m, b) -> b.m_130070_(m.scene()), b -> new SceneMsg(b.m_130277_()),
                m -> onScene.accept(m));
        AuthNetwork.toServer(ButtonMsg.class, (m, b) -> b.m_130130_(m.button()).writeBoolean(m.down()),
                b -> new ButtonMsg(b.m_130242_(), b.readBoolean()), (p, m) -> {
                    Handler h = handlerOf(p);
                    if (h != null) h.button(p, m.button(), m.down());
                });
        AuthNetwork.toServer(ScrollMsg.class, (m, b) -> b.writeDouble(m.sy()), b -> new ScrollMsg(b.readDouble()),
                (p, m) -> {
                    Handler h = handlerOf(p);
                    if (h != null) h.scroll(p, m.sy());
                });
    }

    /** Registers (or replaces) the handler of the scene id. */
    public static void on(String id, Handler handler) {
        HANDLERS.put(id, handler);
    }

    /** Puts the player in the scene, ending any scene it was in (DONE); the stand-in's camera is never held. */
    public static void start(ServerPlayer player, String id, boolean lockCamera) {
        if (!HANDLERS.containsKey(id)) throw new IllegalArgumentException("No interactive scene " + id);
        if (ACTIVE.containsKey(player.m_20148_())) stop(player, End.DONE);
        ACTIVE.put(player.m_20148_(), id);
        AuthNetwork.send(player, new SceneMsg(id));
    }

    /** Ends the player's scene, if any, telling the client and then the handler how it ended. */
    public static void stop(ServerPlayer player, End how) {
        String id = ACTIVE.remove(player.m_20148_());
        if (id == null) return;
        AuthNetwork.send(player, new SceneMsg(""));
        Handler handler = HANDLERS.get(id);
        if (handler != null) handler.ended(player, how);
    }

    /** The scene the player is in, or null. */
    public static String active(Player player) {
        return ACTIVE.get(player.m_20148_());
    }

    /** Drops a departed player's scene without calling its handler. */
    public static void forget(Player player) {
        ACTIVE.remove(player.m_20148_());
    }

    /** Client side: a button of the current scene. */
    public static void sendButton(int button, boolean down) {
        AuthNetwork.sendToServer(new ButtonMsg(button, down));
    }

    /** Client side: a scroll in the current scene. */
    public static void sendScroll(double sy) {
        AuthNetwork.sendToServer(new ScrollMsg(sy));
    }

    private static Handler handlerOf(ServerPlayer player) {
        String id = ACTIVE.get(player.m_20148_());
        return id == null ? null : HANDLERS.get(id);
    }
}
