// Stand-in for Minecraft's PacketCodec (intermediary class_9139): reads and writes a payload.
package net.minecraft;

public interface class_9139<B, V> {

    /** PacketCodec.unit(value): writes nothing and always stands for {@code value}. */
    static <B, V> class_9139<B, V> method_56431(V value) {
        return new class_9139<>() {
        };
    }
}
