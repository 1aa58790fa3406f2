// Stand-in for Minecraft's ResourcePackManager (intermediary class_3283): builds the pack list of a reload.
package net.minecraft;

import java.util.List;

public class class_3283 {

    /** createResourcePacks(): the packs that a reload loads. This stand-in enables no packs of its own. */
    public List<class_3262> method_29211() {
        return List.of();
    }
}
