// Stand-in for Minecraft's ResourcePack (intermediary class_3262): the handle that a resource reload loads.
package net.minecraft;

public interface class_3262 {
}
