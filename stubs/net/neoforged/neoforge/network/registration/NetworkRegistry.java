// Stand-in for NeoForge's network registry: registered payload channels and their delivery.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Client and server share this one process: a payload is encoded into a buffer, decoded again
 * and handed to the receiving side's handler.
 */
public final class NetworkRegistry {
    /** One registered payload type; {@code toClient} says which way it travels. */
    public record Channel<T extends CustomPacketPayload>(String version, CustomPacketPayload.Type<T> type,
            StreamCodec<? super ByteBuf, T> codec, boolean toClient, IPayloadHandler<T> handler) {
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public void enqueueWork(Runnable task) {
            // Runs the task at once on the caller's thread, unlike NeoForge, which queues it for
            // the receiving side's main thread.
            task.run();
        }
    }

    private static final Map<Identifier, Channel<?>> CHANNELS = new HashMap<>();
    private static final Map<Identifier, IPayloadHandler<?>> CLIENT_HANDLERS = new HashMap<>();

    private NetworkRegistry() {
    }

    static void register(Channel<?> channel) {
        CHANNELS.put(channel.type().id(), channel);
    }

    /** Client-side handler from RegisterClientPayloadHandlersEvent; wins over the registration's own. */
    public static <T extends CustomPacketPayload> void registerClientHandler(
            CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        CLIENT_HANDLERS.put(type.id(), handler);
    }

    /** The payload types that have a client-side handler from RegisterClientPayloadHandlersEvent. */
    public static Set<Identifier> clientHandlers() {
        return Set.copyOf(CLIENT_HANDLERS.keySet());
    }

    /** The protocol version the type was registered under, or null when it is unregistered. */
    public static String version(CustomPacketPayload.Type<?> type) {
        Channel<?> channel = CHANNELS.get(type.id());
        return channel == null ? null : channel.version();
    }

    /** Server to client: handled only when {@code player} is the local client player, else dropped. */
    public static void sendToClient(Player player, CustomPacketPayload payload) {
        Channel<?> channel = channel(payload, true);
        CustomPacketPayload received = transmit(channel, payload);
        Player local = Minecraft.getInstance().player;
        // A payload for any player but the local one is encoded and then dropped here, unlike
        // NeoForge, which sends it to that player's client.
        if (local == null || player != local) {
            return;
        }
        IPayloadHandler<?> handler = CLIENT_HANDLERS.getOrDefault(payload.type().id(), channel.handler());
        if (handler == null) {
            throw new IllegalStateException("No client handler for payload " + payload.type().id());
        }
        handle(handler, received, local);
    }

    /** Client to server: handled with the local player as the sender. */
    public static void sendToServer(CustomPacketPayload payload) {
        Channel<?> channel = channel(payload, false);
        CustomPacketPayload received = transmit(channel, payload);
        Player local = Minecraft.getInstance().player;
        if (local == null) {
            throw new IllegalStateException("Not connected: no local player to send " + payload.type().id());
        }
        handle(channel.handler(), received, local);
    }

    private static Channel<?> channel(CustomPacketPayload payload, boolean toClient) {
        Channel<?> channel = CHANNELS.get(payload.type().id());
        if (channel == null) {
            throw new IllegalStateException("Unregistered payload type " + payload.type().id());
        }
        if (channel.toClient() != toClient) {
            throw new IllegalStateException("Payload " + payload.type().id() + " cannot be sent "
                    + (toClient ? "to a client" : "to the server"));
        }
        return channel;
    }

    /** Encodes the payload with its type's codec and decodes it again, as the wire would. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T transmit(Channel<T> channel, CustomPacketPayload payload) {
        ByteBuf buffer = Unpooled.buffer();
        try {
            channel.codec().encode(buffer, (T) payload);
            T decoded = channel.codec().decode(buffer);
            if (buffer.isReadable()) {
                throw new IllegalStateException("Payload " + channel.type().id() + " left "
                        + buffer.readableBytes() + " bytes unread");
            }
            return decoded;
        } finally {
            buffer.release();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(IPayloadHandler<T> handler,
            CustomPacketPayload payload, Player player) {
        handler.handle((T) payload, new Context(player));
    }
}
