/*
 * Stand-in for Forge 1.20.1 (not served): a mod channel: each message goes through its encoder into a FriendlyByteBuf, and on the
 * other side through its decoder to its handler, on that side's next tick.
 */
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byClass = new HashMap<>();
    private final Map<Integer, Message<?>> byId = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) {
        return new MessageBuilder<>(type, id);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : target.players().get()) {
            FriendlyByteBuf bytes = encode(message);
            Connection link = player.f_8906_.f_9742_;
            link.sendToClient(() -> {
                if (link.client != null) receive(bytes, null);
            });
        }
    }

    public <M> void sendToServer(M message) {
        Connection link = Connection.clientSide;
        FriendlyByteBuf bytes = encode(message);
        link.sendToServer(() -> receive(bytes, link.player));
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M message) {
        Message<M> kind = (Message<M>) byClass.get(message.getClass());
        if (kind == null) throw new IllegalArgumentException("Unregistered message on " + name + ": " + message.getClass());
        FriendlyByteBuf bytes = new FriendlyByteBuf();
        // The message id is written with m_130130_, where Forge's codec writes it as a single
        // byte.
        bytes.m_130130_(kind.id);
        kind.encoder.accept(message, bytes);
        return bytes;
    }

    @SuppressWarnings("unchecked")
    private <M> void receive(FriendlyByteBuf bytes, ServerPlayer sender) {
        Message<M> kind = (Message<M>) byId.get(bytes.m_130242_());
        M message = kind.decoder.apply(bytes);
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        kind.handler.accept(message, () -> context);
    }

    private record Message<M>(int id, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    public class MessageBuilder<M> {
        private final Class<M> type;
        private final int id;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        private MessageBuilder(Class<M> type, int id) {
            this.type = type;
            this.id = id;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /**
         * Despite the name, the handler does not run on a network thread here: receive calls it
         * from the delivery the host queues, with a fresh context whose enqueueWork runs the work
         * at once.
         */
        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.handler = handler;
            return this;
        }

        public void add() {
            Message<M> message = new Message<>(id, encoder, decoder, handler);
            if (byId.putIfAbsent(id, message) != null) throw new IllegalArgumentException("Duplicate message id " + id + " on " + name);
            byClass.put(type, message);
        }
    }
}
