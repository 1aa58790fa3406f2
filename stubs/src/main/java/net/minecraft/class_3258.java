// Stand-in for Minecraft's ZipResourcePack (intermediary class_3258): a resource pack read from a zip file.
package net.minecraft;

import java.nio.file.Path;

public class class_3258 implements class_3262 {

    private final class_9224 info;
    private final Path file;

    class_3258(class_9224 info, Path file) {
        this.info = info;
        this.file = file;
    }

    /** How a reload lists the pack: its id and its file. */
    @Override
    public String toString() {
        return info.id() + " (" + file + ")";
    }

    /** Stand-in for ZipResourcePack.ZipBackedFactory (class_8615): opens one zip file as a pack. */
    public static class class_8615 {

        final Path file;

        public class_8615(Path file) {
            this.file = file;
        }

        /** open(info): the zip as a pack. */
        public class_3262 method_52424(class_9224 info) {
            return new class_3258(info, file);
        }
    }
}
