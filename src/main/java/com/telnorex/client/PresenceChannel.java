package com.telnorex.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Registers an empty play channel so the proxy can see that this mod is installed and skip sending the pack.
 */
public final class PresenceChannel {

    /** The channel the proxy looks for. */
    public static final class_2960 CHANNEL = class_2960.method_60655("cobbletwoclient", "present");

    private PresenceChannel() {
    }

    /** The empty payload, its contents are never read. */
    public record Payload() implements class_8710 {
        public static final class_8710.class_9154<Payload> ID = new class_8710.class_9154<>(CHANNEL);
        /**
         * The codec writes no bytes and always decodes to this single instance.
         */
        public static final class_9139<class_2540, Payload> CODEC = class_9139.method_56431(new Payload());

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    public static void register() {
        try {
            PayloadTypeRegistry.playS2C().register(Payload.ID, Payload.CODEC);
            // The receiver does nothing. Fabric announces channels that have a receiver, and that
            // announcement is all the proxy reads.
            ClientPlayNetworking.registerGlobalReceiver(Payload.ID, (payload, context) -> {
            });
            TelnorexClient.LOGGER.info("[TelnorexClient] Announcing {} so the proxy can skip the pack", CHANNEL);
        } catch (final Throwable e) {
            // Without the channel the proxy just sends the pack as usual.
            TelnorexClient.LOGGER.warn("[TelnorexClient] Could not register the presence channel", e);
        }
    }
}
