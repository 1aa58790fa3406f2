/*
 * Starts TestGame, or reads the settings alone, and checks what the start leaves behind. That
 * covers the settings file rewritten with defaults and bounded values, the presence channel
 * registered only while enabled, and the installed pack taken up from a legacy folder into the
 * configured one. The CDN folder is empty, so the mod finds no pack and only the start's own
 * effects remain to inspect. Results are read from files and, through TestGame.call, from the
 * game's own classes.
 */
package com.telnorex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings, the presence channel and the installed pack on start. */
class StartTest {

    /**
     * Its static getGlobalReceivers shows which play channels the mod registered.
     */
    private static final String CHANNELS = "net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking";

    @TempDir
    Path dir;

    /** The CDN stand-in on an empty folder: the mod finds no pack there. */
    private HttpServer cdn;

    @BeforeEach
    void serve() throws Exception {
        cdn = TestGame.cdn(dir.resolve("cdn"));
    }

    @AfterEach
    void close() {
        cdn.stop(0);
    }

    @Test
    void settingsAreWrittenBackWithDefaultsAndSanitisedValues() throws Exception {
        // Read alone, since a started mod would reach for the default CDN.
        Path fresh = dir.resolve("fresh/cobbletwoclient.json");
        // A missing settings file is written out with every default.
        ClientConfig.load(fresh);
        JsonObject defaults = JsonParser.parseString(Files.readString(fresh)).getAsJsonObject();
        assertEquals("https://cdn.packhost.example/pack.json", defaults.get("manifestUrl").getAsString());
        assertEquals(6, defaults.get("downloadThreads").getAsInt());

        Path game = dir.resolve("game");
        // Each value is out of range or untidy: 99 threads, a 1-byte chunk, a zero timeout,
        // patternMax below patternStart, a padded upper-case fallbackSha1 and a blank
        // packDirectory.
        TestGame.start(game, cdn.getAddress().getPort(), ", \"downloadThreads\": 99, \"chunkSizeBytes\": 1,"
                + " \"timeoutSeconds\": 0, \"patternStart\": 5, \"patternMax\": 2, \"fallbackSha1\": \" ABC \", \"packDirectory\": \" \"");
        JsonObject written = JsonParser.parseString(Files.readString(game.resolve("config/cobbletwoclient.json"))).getAsJsonObject();
        // Threads are capped at 16, the chunk is raised to 1 MiB and the timeout to 5 seconds, and
        // patternMax is raised to patternStart, 5.
        assertEquals(16, written.get("downloadThreads").getAsInt());
        assertEquals(1024 * 1024, written.get("chunkSizeBytes").getAsInt());
        assertEquals(5, written.get("timeoutSeconds").getAsInt());
        assertEquals(5, written.get("patternMax").getAsInt());
        // The fallback SHA-1 is trimmed and lower-cased, and the blank directory falls back to
        // downloads/telnorex, which the start creates.
        assertEquals("abc", written.get("fallbackSha1").getAsString());
        assertEquals("downloads/telnorex", written.get("packDirectory").getAsString());
        assertTrue(Files.isDirectory(game.resolve("downloads/telnorex")));
    }

    @Test
    void startAnnouncesThePresenceChannelUnlessDisabled() throws Exception {
        TestGame game = TestGame.start(dir.resolve("on"), cdn.getAddress().getPort(), "");
        assertEquals("[cobbletwoclient:present]", game.call(CHANNELS, "getGlobalReceivers").toString());

        TestGame off = TestGame.start(dir.resolve("off"), cdn.getAddress().getPort(), ", \"enabled\": false");
        assertEquals("[]", off.call(CHANNELS, "getGlobalReceivers").toString());
        // Disabled, the start creates no pack folder and leaves the phase IDLE.
        assertFalse(Files.exists(dir.resolve("off/downloads")));
        assertEquals("IDLE", off.phase());
    }

    @Test
    void startTakesUpTheInstalledPackAndTidiesTheFolder() throws Exception {
        Path game = dir.resolve("game");
        Path legacy = game.resolve("telnorex-assets");
        TestGame.pack(legacy.resolve("pack-aaaa.zip"), 1000, true);
        Files.writeString(legacy.resolve("state.json"),
                "{\"sha1\": \"aaaa\", \"fileName\": \"pack-aaaa.zip\", \"sourceUrl\": \"https://old.example/pack.zip\"}");
        Path packs = game.resolve("packs/telnorex");
        // A zip in the target folder that no state file names.
        TestGame.pack(packs.resolve("pack-bbbb.zip"), 1000, true);

        // The packDirectory has a leading .. and a doubled slash, yet resolves to
        // game/packs/telnorex.
        TestGame started = TestGame.start(game, cdn.getAddress().getPort(), ", \"packDirectory\": \"../packs//telnorex/\"");

        Object store = started.call("com.telnorex.client.PackStore", "get");
        // After the move, the legacy pack rather than pack-bbbb becomes the active pack.
        assertEquals(packs.resolve("pack-aaaa.zip"), TestGame.call(store, "activePack"));
        assertFalse(Files.exists(legacy), "the legacy folder is moved in and removed");
        assertFalse(Files.exists(packs.resolve("pack-bbbb.zip")), "another pack is pruned");
        String state = Files.readString(packs.resolve("state.json"));
        assertTrue(state.contains("pack-aaaa.zip"));
        assertFalse(state.contains("sourceUrl"), "the retired field is rewritten away");
    }
}
