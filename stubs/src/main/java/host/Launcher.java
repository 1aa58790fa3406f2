// Stand-in for Fabric Loader starting the game's client: reads each mod's fabric.mod.json, applies the mods' mixins
// to the game's classes with the Mixin library, creates the client (class_310) for the game folder, calls each
// client entrypoint and runs the game loop until the process is stopped.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class Launcher {

    /** Mixin allows one transformer for the whole process; each game start shares it. */
    private static IMixinTransformer transformer;

    private Launcher() {
    }

    /** Usage: Launcher [game folder], run/ by default. */
    public static void main(String[] args) throws Exception {
        Object client = start(Path.of(args.length > 0 ? args[0] : "run"));
        client.getClass().getMethod("run").invoke(client);
    }

    /**
     * Starts the game in {@code gameDir} as far as the game loop: its classes in a class loader of their
     * own, with the mixins applied, the client created and every client entrypoint called.
     *
     * @return the client (class_310), loaded by that class loader
     */
    public static synchronized Object start(Path gameDir) throws Exception {
        List<JsonObject> mods = readMods();
        if (transformer == null) {
            transformer = bootMixin(mods);
        }
        ClassLoader loader = new GameClassLoader(Launcher.class.getClassLoader(), transformer);
        loader.loadClass("net.fabricmc.loader.api.FabricLoader").getMethod("init", Path.class).invoke(null, gameDir);
        Object client = loader.loadClass("net.minecraft.class_310").getConstructor(File.class)
                .newInstance(gameDir.toAbsolutePath().normalize().toFile());
        for (JsonObject mod : mods) {
            for (String entrypoint : strings(mod.getAsJsonObject("entrypoints"), "client")) {
                Object initializer = loader.loadClass(entrypoint).getConstructor().newInstance();
                loader.loadClass("net.fabricmc.api.ClientModInitializer").getMethod("onInitializeClient").invoke(initializer);
            }
        }
        Object channels = loader.loadClass("net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking")
                .getMethod("getGlobalReceivers").invoke(null);
        System.out.println("[Fabric] Announcing play channels " + channels);
        return client;
    }

    private static List<JsonObject> readMods() throws Exception {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(Launcher.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                System.out.println("[Fabric] Loading mod " + mod.get("id").getAsString() + " " + mod.get("version").getAsString());
                mods.add(mod);
            }
        }
        return mods;
    }

    private static IMixinTransformer bootMixin(List<JsonObject> mods) {
        System.setProperty("mixin.service", MixinHost.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (JsonObject mod : mods) {
            for (String config : strings(mod, "mixins")) {
                Mixins.addConfiguration(config);
            }
        }
        MixinHost service = (MixinHost) MixinService.getService();
        IMixinTransformer created = service.createTransformer();
        service.enterDefaultPhase();
        return created;
    }

    private static List<String> strings(JsonObject object, String key) {
        List<String> values = new ArrayList<>();
        if (object != null && object.has(key)) {
            for (JsonElement element : object.getAsJsonArray(key)) {
                values.add(element.getAsString());
            }
        }
        return values;
    }
}
