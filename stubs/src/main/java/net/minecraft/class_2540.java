// Stand-in for Minecraft's PacketByteBuf (intermediary class_2540).
package net.minecraft;

public class class_2540 {
}
