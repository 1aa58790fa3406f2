/*
 * Starts TestGame with an older installed pack and a CDN manifest naming a new one, then watches
 * the mod fetch, install and apply it. The server holds every GET on a latch until the test has
 * seen a frame drawn with the old pack, so the reload that follows can only come from the install.
 * A second game, with field_1687 set before its loop starts, must install the file but keep the
 * old pack loaded.
 */
package com.telnorex.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import host.CdnServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** End to end: the started mod drops staged data of another pack, then downloads, installs and applies the new one. */
class InstallTest {

    @Test
    void newPackIsInstalledAndReloadedAtOnceUnlessInAWorld(@TempDir Path dir) throws Exception {
        Path cdnDir = dir.resolve("cdn");
        String sha1 = Downloader.digest(TestGame.pack(cdnDir.resolve("cobblemon3.zip"), 300_000, true), "SHA-1");
        // Holds every GET until the game is up, so that the reload seen is the one after the install.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer cdn = TestGame.server(exchange -> {
            try {
                // Only GET waits; other methods such as HEAD are served at once.
                if (exchange.getRequestMethod().equals("GET")) {
                    release.await();
                }
            } catch (InterruptedException e) {
                // Rethrown as IOException, the only checked exception HttpHandler.handle may
                // throw.
                throw new IOException(e);
            }
            CdnServer.serve(cdnDir, exchange);
        });
        int port = cdn.getAddress().getPort();
        // The manifest gives only a URL and a SHA-1, and the installed file is named after that
        // SHA-1 as pack-<sha1>.zip.
        Files.writeString(cdnDir.resolve("pack.json"),
                "{\"url\": \"http://localhost:" + port + "/cobblemon3.zip\", \"sha1\": \"" + sha1 + "\"}");
        String installed = "pack-" + sha1 + ".zip";
        try {
            Path idle = olderPack(dir.resolve("idle"));
            Path packs = idle.resolve("downloads/telnorex");
            // Staged data of another pack, whole by its journal, which must not be taken for this one.
            Files.writeString(packs.resolve("staging.target"), "0".repeat(40));
            // Zeros of the new pack's full size, so length and journal make the staged data look
            // complete; the SHA-1 in staging.target is what differs.
            Files.write(packs.resolve("staging.zip.part"), new byte[(int) Files.size(cdnDir.resolve("cobblemon3.zip"))]);
            Files.writeString(packs.resolve("staging.journal"), "0\n");
            TestGame game = TestGame.start(idle, port, "");
            game.run();
            game.frames(1);
            assertTrue(game.loadedPacks().contains("pack-old.zip"));
            // The downloads are let through only after a frame has been drawn with the old pack.
            release.countDown();
            TestGame.await(() -> game.loadedPacks().contains(installed), "the reload after the install lists " + installed);
            assertFalse(game.loadedPacks().contains("pack-old.zip"));
            assertFalse(Files.exists(packs.resolve("pack-old.zip")), "the older pack is pruned");
            assertTrue(Files.readString(packs.resolve("state.json")).contains("\"fileName\": \"" + installed + "\""));
            game.stop();

            Path playing = olderPack(dir.resolve("playing"));
            TestGame inWorld = TestGame.start(playing, port, "");
            // field_1687 is given a non-null object before the loop runs.
            inWorld.client.getClass().getField("field_1687").set(inWorld.client, new Object());
            inWorld.run();
            TestGame.await(() -> inWorld.phase().equals("DONE"), "the pack is installed");
            // Two more frames give the loop time to act on the finished install before the pack
            // list is checked.
            inWorld.frames(2);
            assertTrue(Files.exists(playing.resolve("downloads/telnorex/" + installed)));
            assertTrue(inWorld.loadedPacks().contains("pack-old.zip"), "no reload while a world is loaded");
            inWorld.stop();
        } finally {
            cdn.stop(0);
        }
    }

    /** Installs an older pack, which the start takes up. */
    private static Path olderPack(Path game) throws IOException {
        Path packs = game.resolve("downloads/telnorex");
        TestGame.pack(packs.resolve("pack-old.zip"), 1000, true);
        // Records a SHA-1 different from the CDN pack's, so the start holds pack-old.zip as
        // installed but out of date.
        Files.writeString(packs.resolve("state.json"), "{\"sha1\": \"" + "1".repeat(40) + "\", \"fileName\": \"pack-old.zip\"}");
        return game;
    }
}
