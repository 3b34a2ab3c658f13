/*
 * Replacement for authcore (reauthcore), the maker's core mod, which is not served: the core's
 * channel "reauthcore:net". Client to server: slot keys. Server to client: the player's AuthData as
 * the client shows it (SyncMsg), sent on login, on every change and every 10 ticks while bound.
 * Client-side receivers are hooks the client code sets.
 */
package com.alvevo.authcore;

import com.alvevo.authcore.api.Ability;
import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.cinema.Interactive;
import com.alvevo.authcore.world.FxNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class AuthNetwork {
    private static final String VERSION = "1";
    /** Ticks between syncs of a bound player when nothing changed. */
    private static final int SYNC_EVERY = 10;

    private static SimpleChannel channel;
    private static int nextId;
    private static final Set<UUID> CHANGED = ConcurrentHashMap.newKeySet();

    /** One key slot as the client shows it. */
    public record Slot(String nameKey) {
    }

    /** Client to server: slot key down (pressed) or up. */
    public record SlotMsg(int slot, boolean pressed) {
    }

    /** Server to client: what the player holds. The sin is null when absent; slots are those of the active variant. */
    public record SyncMsg(ResourceLocation sin, int active, List<ResourceLocation> wheel, boolean carries,
            boolean canSeeUnseen, List<Slot> slots) {
    }

    /** Client side: receives each SyncMsg (ClientMadness / ClientSlots keep it). */
    public static Consumer<SyncMsg> onSync = m -> { };

    private AuthNetwork() {
    }

    public static void register() {
        if (channel != null) return;
        channel = NetworkRegistry.newSimpleChannel(new ResourceLocation("reauthcore", "net"), () -> VERSION,
                VERSION::equals, VERSION::equals);
        toServer(SlotMsg.class, (m, b) -> b.m_130130_(m.slot()).writeBoolean(m.pressed()),
                b -> new SlotMsg(b.m_130242_(), b.readBoolean()), (p, m) -> Abilities.key(p, m.slot(), m.pressed()));
        toClient(SyncMsg.class, AuthNetwork::write, AuthNetwork::read, m -> onSync.accept(m));
        Interactive.registerMessages();
        FxNetwork.registerMessages();
    }

    /** Adds a client-to-server message, handled on the server with its sender. */
    public static <M> void toServer(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<ServerPlayer, M> handler) {
        channel.messageBuilder(type, nextId++).encoder(encoder).decoder(decoder)
                .consumerNetworkThread((M m, Supplier<NetworkEvent.Context> ctx) -> {
                    ServerPlayer sender = ctx.get().getSender();
                    if (sender != null) ctx.get().enqueueWork(() -> handler.accept(sender, m));
                    ctx.get().setPacketHandled(true);
                }).add();
    }

    /** Adds a server-to-client message, handed to the client-side receiver. */
    public static <M> void toClient(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, Consumer<M> receiver) {
        channel.messageBuilder(type, nextId++).encoder(encoder).decoder(decoder)
                .consumerNetworkThread((M m, Supplier<NetworkEvent.Context> ctx) -> {
                    ctx.get().enqueueWork(() -> receiver.accept(m));
                    ctx.get().setPacketHandled(true);
                }).add();
    }

    /** To one player (nothing before the channel exists or when the player has no connection). */
    public static void send(ServerPlayer player, Object message) {
        if (channel == null || player.f_8906_ == null) return;
        channel.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void send(PacketDistributor.PacketTarget target, Object message) {
        if (channel != null) channel.send(target, message);
    }

    /** Client side: to the server. */
    public static void sendToServer(Object message) {
        if (channel != null) channel.sendToServer(message);
    }

    /** Client side: slot key down or up. */
    public static void sendSlot(int slot, boolean pressed) {
        sendToServer(new SlotMsg(slot, pressed));
    }

    // -------- sync --------

    /** Marks the player's data as changed: it is synced at the end of the player's tick. */
    public static void changed(Player player) {
        CHANGED.add(player.m_20148_());
    }

    /** Sends the player's SyncMsg when it changed, and every SYNC_EVERY ticks while bound. */
    static void tick(ServerPlayer player) {
        boolean changed = CHANGED.remove(player.m_20148_());
        if (changed || player.f_19797_ % SYNC_EVERY == 0 && !AuthData.all(player).isEmpty()) sync(player);
    }

    public static void sync(ServerPlayer player) {
        send(player, syncOf(player));
    }

    static void forget(Player player) {
        CHANGED.remove(player.m_20148_());
    }

    public static SyncMsg syncOf(ServerPlayer player) {
        Authority sin = AuthData.getSin(player);
        List<ResourceLocation> wheel = AuthData.wheel(player).stream().map(Authority::id).toList();
        List<Slot> slots = new ArrayList<>();
        for (Ability a : Abilities.slots(player)) slots.add(new Slot(a.nameKey()));
        return new SyncMsg(sin == null ? null : sin.id(), Abilities.activeIndex(player), wheel, !wheel.isEmpty(),
                AuthData.canSeeUnseen(player), slots);
    }

    private static void write(SyncMsg m, FriendlyByteBuf b) {
        writeId(b, m.sin());
        b.m_130130_(m.active());
        b.m_130130_(m.wheel().size());
        for (ResourceLocation id : m.wheel()) writeId(b, id);
        b.writeBoolean(m.carries());
        b.writeBoolean(m.canSeeUnseen());
        b.m_130130_(m.slots().size());
        for (Slot s : m.slots()) b.m_130070_(s.nameKey());
    }

    private static SyncMsg read(FriendlyByteBuf b) {
        ResourceLocation sin = readId(b);
        int active = b.m_130242_();
        List<ResourceLocation> wheel = new ArrayList<>();
        for (int i = b.m_130242_(); i > 0; i--) wheel.add(readId(b));
        boolean carries = b.readBoolean();
        boolean sees = b.readBoolean();
        List<Slot> slots = new ArrayList<>();
        for (int i = b.m_130242_(); i > 0; i--) slots.add(new Slot(b.m_130277_()));
        return new SyncMsg(sin, active, List.copyOf(wheel), carries, sees, List.copyOf(slots));
    }

    /** An id, or "" for none. */
    public static void writeId(FriendlyByteBuf b, ResourceLocation id) {
        b.m_130070_(id == null ? "" : id.toString());
    }

    public static ResourceLocation readId(FriendlyByteBuf b) {
        String id = b.m_130277_();
        return id.isEmpty() ? null : ResourceLocation.m_135820_(id);
    }
}
