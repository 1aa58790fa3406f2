// Stand-in for Minecraft's ResourcePackProfile (intermediary class_3288): a pack whose pack.mcmeta has been read.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Makes a profile only when the zip's pack.mcmeta has pack.pack_format. It ignores the type and
 * position arguments, unlike Minecraft, which keeps the position in the profile.
 */
public final class class_3288 {

    private final class_9224 info;
    private final class_3258.class_8615 factory;

    private class_3288(class_9224 info, class_3258.class_8615 factory) {
        this.info = info;
        this.factory = factory;
    }

    /** create(info, factory, type, position): {@code null} when the zip has no usable pack.mcmeta. */
    public static class_3288 method_45275(class_9224 info, class_3258.class_8615 factory, class_3264 type, class_9225 position) {
        try (ZipFile zip = new ZipFile(factory.file.toFile())) {
            ZipEntry entry = zip.getEntry("pack.mcmeta");
            if (entry == null) {
                return null;
            }
            try (InputStream in = zip.getInputStream(entry)) {
                JsonObject meta = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject pack = meta.getAsJsonObject("pack");
                return pack != null && pack.has("pack_format") ? new class_3288(info, factory) : null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** createResourcePack(). */
    public class_3262 method_14458() {
        return factory.method_52424(info);
    }

    /** Stand-in for ResourcePackProfile.InsertionPosition. */
    public enum class_3289 {
        /** TOP. */
        field_14280
    }
}
