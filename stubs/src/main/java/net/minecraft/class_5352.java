// Stand-in for Minecraft's ResourcePackSource (intermediary class_5352): where a pack came from.
package net.minecraft;

public interface class_5352 {

    /** A constant source. */
    class_5352 field_25347 = new class_5352() {
    };
}
