package com.telnorex.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import host.CdnServer;
import host.Launcher;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A game started the way the game starts the mod, through the launcher stand-in in stubs/: its
 * classes, the mod's included, live in the game's own class loader with the mixins applied, so
 * they are reached by name.
 */
final class TestGame {

    final Object client;
    private final ClassLoader loader;

    private TestGame(Object client) {
        this.client = client;
        this.loader = client.getClass().getClassLoader();
    }

    /** Writes settings that point every URL at the CDN stand-in on {@code port}, then starts the game. */
    static TestGame start(Path gameDir, int port, String moreSettings) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        String base = "http://localhost:" + port + "/";
        Files.writeString(gameDir.resolve("config/cobbletwoclient.json"), "{\"manifestUrl\": \"" + base + "pack.json\","
                + " \"packUrlPattern\": \"" + base + "cobblemon{n}.zip\", \"patternMax\": 10,"
                + " \"fallbackPackUrl\": \"" + base + "cobblemon8.zip\", \"allowedHosts\": [\"localhost\"]" + moreSettings + "}");
        return new TestGame(Launcher.start(gameDir));
    }

    /** Calls a static method of one of the game's classes. */
    Object call(String className, String method, Object... args) {
        try {
            return invoke(loader.loadClass(className), null, method, args);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a method of an object of the game's. */
    static Object call(Object target, String method, Object... args) {
        return invoke(target.getClass(), target, method, args);
    }

    private static Object invoke(Class<?> type, Object target, String name, Object... args) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("No method " + type.getName() + "." + name);
    }

    String phase() {
        return call("com.telnorex.client.DownloadProgress", "phase").toString();
    }

    String loadedPacks() {
        return call(client, "loadedPacks").toString();
    }

    /** Runs the game loop on a thread of its own. */
    void run() {
        Thread loop = new Thread(() -> call(client, "run"), "game loop");
        loop.setDaemon(true);
        loop.start();
    }

    /** Waits until the game loop has drawn {@code frames} more frames. */
    void frames(int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            CompletableFuture<Void> next = new CompletableFuture<>();
            call(client, "execute", (Runnable) () -> next.complete(null));
            next.get(10, TimeUnit.SECONDS);
        }
    }

    void stop() {
        call(client, "stop");
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    /** The CDN stand-in serving {@code folder} on a free localhost port. */
    static HttpServer cdn(Path folder) throws IOException {
        return CdnServer.start(folder, 0);
    }

    /** A server of the test's own on a free localhost port. */
    static HttpServer server(HttpHandler handler) throws IOException {
        return CdnServer.start(handler, 0);
    }

    /** Writes a pack zip of about {@code size} bytes, with a pack.mcmeta unless told otherwise. */
    static Path pack(Path file, int size, boolean withMeta) throws IOException {
        Files.createDirectories(file.getParent());
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.setLevel(0);
            if (withMeta) {
                zip.putNextEntry(new ZipEntry("pack.mcmeta"));
                zip.write("{\"pack\": {\"pack_format\": 34, \"description\": \"Telnorex Assets\"}}".getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry("assets/data.bin"));
            zip.write(data);
        }
        return file;
    }
}
