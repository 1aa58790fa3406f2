/*
 * Runs the mod inside TestGame to check three things: the installed pack joins only the client's
 * own pack list, the download panel is drawn on the loading overlay and on the title screen, and a
 * debug shot captures it. Progress is set directly through DownloadProgress.startDownload with 5
 * of 10 MiB done, so the bar is half full. The CDN folder is empty, so the mod never starts a
 * download of its own. frame copies the framebuffer image from inside the game loop, and
 * assertPanel checks fixed pixels and row bands of that copy.
 */
package com.telnorex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The pack in reloads, the overlay and the debug shots, with the mixins applied to the game stand-in. */
class GameTest {

    /** Where the overlay's panel, bar, title and MB / percent line land in the 854 x 480 framebuffer (GUI scale 2). */
    private static final int BORDER_X = 412;
    private static final int BORDER_Y = 16;
    private static final int BAR_Y = 70;

    @TempDir
    Path dir;

    /** The CDN stand-in on an empty folder: the mod finds no pack there. */
    private HttpServer cdn;
    /**
     * Set by each test and stopped in close, so a game still running after a failed assertion is
     * shut down.
     */
    private TestGame game;

    @BeforeEach
    void serve() throws Exception {
        cdn = TestGame.cdn(dir.resolve("cdn"));
    }

    @AfterEach
    void close() {
        if (game != null) {
            game.stop();
        }
        cdn.stop(0);
    }

    @Test
    void installedPackJoinsTheClientsOwnReloadsOnly() throws Exception {
        // Runs once with pack.mcmeta in the zip and once without; the pack is expected in the list
        // either way.
        for (boolean withMeta : new boolean[] {true, false}) {
            Path gameDir = dir.resolve("game-" + withMeta);
            Path pack = TestGame.pack(gameDir.resolve("downloads/telnorex/pack-aaaa.zip"), 1000, withMeta);
            // The state file names the zip, which the start then takes up as the installed pack.
            Files.writeString(pack.resolveSibling("state.json"), "{\"sha1\": \"aaaa\", \"fileName\": \"pack-aaaa.zip\"}");
            game = TestGame.start(gameDir, cdn.getAddress().getPort(), "");
            game.run();
            game.frames(1);
            assertEquals("[telnorex_assets (" + pack + ")]", game.loadedPacks(), "with pack.mcmeta: " + withMeta);
            // A freshly constructed net.minecraft.class_3283 from the game's class loader must
            // answer method_29211 with an empty list, so the pack went only into the client's own.
            Object otherManager = game.client.getClass().getClassLoader().loadClass("net.minecraft.class_3283").getConstructor().newInstance();
            assertEquals("[]", TestGame.call(otherManager, "method_29211").toString());
            game.stop();
        }
    }

    @Test
    void overlayIsDrawnOnTheLoadingOverlayAndTheTitleScreenWhileDownloading() throws Exception {
        // Disabled, so the mod stays idle until the direct startDownload call below.
        game = TestGame.start(dir.resolve("game"), cdn.getAddress().getPort(), ", \"enabled\": false");
        game.run();
        BufferedImage idle = frame(true);
        // The pixel at the panel's border position must equal a background pixel at (5, 300).
        assertEquals(idle.getRGB(5, 300), idle.getRGB(BORDER_X, BORDER_Y), "nothing is drawn while idle");

        game.call("com.telnorex.client.DownloadProgress", "startDownload", 10L * 1024 * 1024, 5L * 1024 * 1024);
        assertPanel(frame(true));
        // Waits until the loading overlay is gone, so the next frame is taken from the title
        // screen.
        TestGame.await(() -> TestGame.call(game.client, "overlay") == null, "the title screen is shown");
        assertPanel(frame(false));
    }

    @Test
    void debugShotSavesTheOverlay() throws Exception {
        // Cleared in finally so that later tests do not save shots.
        System.setProperty("cobbletwoclient.debugShot", "true");
        try {
            Path gameDir = dir.resolve("game");
            game = TestGame.start(gameDir, cdn.getAddress().getPort(), ", \"enabled\": false");
            game.run();
            game.call("com.telnorex.client.DownloadProgress", "startDownload", 10L * 1024 * 1024, 5L * 1024 * 1024);
            Path shot = gameDir.resolve("screenshots/overlay-downloading-1.png");
            TestGame.await(() -> Files.isRegularFile(shot), "a debug shot at " + shot);
            game.frames(1);
            assertPanel(ImageIO.read(shot.toFile()));
        } finally {
            System.clearProperty("cobbletwoclient.debugShot");
        }
    }

    /** A copy of the next whole frame, checking that it was drawn with or without the loading overlay. */
    private BufferedImage frame(boolean loadingOverlay) throws Exception {
        // Lets one whole frame finish, then runs the check and the copy on the game loop through
        // execute, so neither happens in the middle of a draw.
        game.frames(1);
        CompletableFuture<BufferedImage> copy = new CompletableFuture<>();
        // A one-element array, because the lambda cannot assign to a local variable.
        boolean[] overlayShown = new boolean[1];
        TestGame.call(game.client, "execute", (Runnable) () -> {
            overlayShown[0] = TestGame.call(game.client, "overlay") != null;
            BufferedImage image = (BufferedImage) TestGame.call(TestGame.call(game.client, "method_1522"), "image");
            // copyData snapshots the raster, so frames drawn later cannot change the returned
            // image.
            copy.complete(new BufferedImage(image.getColorModel(), image.copyData(null), false, null));
        });
        BufferedImage image = copy.get(10, TimeUnit.SECONDS);
        assertEquals(loadingOverlay, overlayShown[0], "drawn on the loading overlay");
        return image;
    }

    /** The panel's border, the bar half filled, the white title and the detail line's lavender. */
    private static void assertPanel(BufferedImage image) {
        assertEquals(0xFF8B5CB8, image.getRGB(BORDER_X, BORDER_Y), "border");
        // With half the bar filled, x 654 lies in the fill and x 674 beyond it, so the fill edge
        // falls between them.
        assertEquals(0xFFB07FD9, image.getRGB(504 + 150, BAR_Y), "filled half of the bar");
        assertEquals(0xFF241633, image.getRGB(504 + 170, BAR_Y), "empty half of the bar");
        // has scans rows 30 to 55 for the white title text and rows 80 to 103 for the detail
        // line's colour.
        assertTrue(has(image, 0xFFFFFFFF, 30, 56), "title");
        assertTrue(has(image, 0xFFB9A8CC, 80, 104), "MB / percent line");
    }

    private static boolean has(BufferedImage image, int argb, int top, int bottom) {
        // Returns true at the first pixel of exactly the given ARGB in x 504 to 829 and rows top
        // to bottom minus one; with no match it returns false.
        for (int y = top; y < bottom; y++) {
            for (int x = 504; x < 830; x++) {
                if (image.getRGB(x, y) == argb) {
                    return true;
                }
            }
        }
        return false;
    }
}
