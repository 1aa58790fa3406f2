// Stand-in for Fabric API's ClientPlayNetworking: the client's receivers of play channels, which the client announces.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {

    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /** Registers a receiver for a payload type that {@link PayloadTypeRegistry#playS2C} knows; false if one is there. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.playS2C().contains(id.id())) {
            throw new IllegalArgumentException("Cannot register a receiver for " + id.id() + ": its payload type is not registered");
        }
        return RECEIVERS.putIfAbsent(id.id(), handler) == null;
    }

    /** The channels with a receiver: those that the client announces to the server. */
    public static Set<class_2960> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
    }
}
