/*
 * Checks RemotePack.resolve, which picks a pack from the manifest, then from numbered URLs probed
 * up to patternMax, then from the unnumbered URL, then from the fallback. It also checks
 * RemotePack.matches, which compares a resolved pack with the recorded PackState and the installed
 * file's size. The resolve test changes the served folder between calls, so each step removes what
 * the earlier source found. The match test builds packs against one state with SHA-1, ETag and
 * number set, changing one field at a time.
 */
package com.telnorex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Finding the newest pack, and whether the installed one is it. */
class RemotePackTest {

    @Test
    void resolveTakesTheManifestThenTheHighestNumberThenTheFallback(@TempDir Path dir) throws Exception {
        Path cdnDir = dir.resolve("cdn");
        TestGame.pack(cdnDir.resolve("cobblemon3.zip"), 1000, true);
        Path five = TestGame.pack(cdnDir.resolve("cobblemon5.zip"), 2000, true);
        TestGame.pack(cdnDir.resolve("cobblemon.zip"), 3000, true);
        HttpServer cdn = TestGame.cdn(cdnDir);
        String base = "http://localhost:" + cdn.getAddress().getPort() + "/";
        ClientConfig config = new ClientConfig();
        config.manifestUrl = base + "pack.json";
        config.packUrlPattern = base + "cobblemon{n}.zip";
        config.patternMax = 10;
        config.fallbackPackUrl = base + "fallback.zip";
        config.fallbackSha1 = "feed";
        config.allowedHosts = List.of("localhost");
        HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
        try {
            Files.writeString(cdnDir.resolve("pack.json"), "{\"url\": \"" + base + "cobblemon3.zip\", \"sha1\": \"ABCD\", \"size\": 1234}");
            // The manifest's SHA-1 comes back lower-cased and its size is taken as given; the
            // expected number 3 appears nowhere in the manifest, only in the name cobblemon3.zip.
            assertEquals(new RemotePack(URI.create(base + "cobblemon3.zip"), "abcd", null, 1234, null, 3), RemotePack.resolve(http, config));

            // A manifest that points at a host off the list is passed over, like a missing one.
            Files.writeString(cdnDir.resolve("pack.json"), "{\"url\": \"" + base.replace("localhost", "127.0.0.1")
                    + "cobblemon3.zip\", \"sha1\": \"abcd\"}");
            // Probing returns the highest numbered zip that answers, 5 over 3, with the size the
            // server reports and the MD5 taken from its ETag, which the server sets to the file's
            // MD5 in hex; probing yields no SHA-1.
            RemotePack probed = RemotePack.resolve(http, config);
            assertEquals(URI.create(base + "cobblemon5.zip"), probed.url());
            assertEquals(5, probed.number());
            assertEquals(Files.size(five), probed.size());
            assertEquals(Downloader.digest(five, "MD5"), probed.md5());
            assertNull(probed.sha1());

            Files.delete(cdnDir.resolve("cobblemon3.zip"));
            Files.delete(five);
            // With no numbered zip left, the unnumbered cobblemon.zip is taken.
            assertEquals(URI.create(base + "cobblemon.zip"), RemotePack.resolve(http, config).url());

            Files.delete(cdnDir.resolve("cobblemon.zip"));
            // The fallback is returned only when its URL answers.
            assertNull(RemotePack.resolve(http, config), "nothing answers at the fallback URL");
            TestGame.pack(cdnDir.resolve("fallback.zip"), 1000, true);
            RemotePack fallback = RemotePack.resolve(http, config);
            assertEquals(URI.create(base + "fallback.zip"), fallback.url());
            // The fallback's SHA-1 comes from the settings, not from the server.
            assertEquals("feed", fallback.sha1());
        } finally {
            cdn.stop(0);
        }
    }

    @Test
    void matchesWhenSizeNumberSha1OrETagSaySo() {
        URI url = URI.create("http://localhost/cobblemon3.zip");
        PackState state = new PackState();
        // A fresh state has nothing recorded, so even a fully described pack does not match.
        assertFalse(new RemotePack(url, "abc", null, 100, "\"e\"", 3).matches(state, 100), "nothing recorded");

        state.sha1 = "abc";
        state.etag = "\"e\"";
        state.packNumber = 3;
        // The second argument, 100, is the installed file's size; a known size that differs
        // refuses the match.
        assertFalse(new RemotePack(url, "abc", null, 101, "\"e\"", 3).matches(state, 100), "size differs");
        assertTrue(new RemotePack(url, "abc", null, -1, "\"e\"", 3).matches(state, 100), "an unknown size does not decide");
        assertFalse(new RemotePack(url, "abc", null, 100, "\"e\"", 4).matches(state, 100), "number differs");
        // An upper-case SHA-1 matches the recorded lower-case one, and with the SHA-1 equal,
        // neither a different ETag nor a number of -1 stops the match.
        assertTrue(new RemotePack(url, "ABC", null, 100, "\"other\"", -1).matches(state, 100), "SHA-1 decides alone");
        // A differing SHA-1 refuses the match even with ETag and number equal.
        assertFalse(new RemotePack(url, "abd", null, 100, "\"e\"", 3).matches(state, 100), "SHA-1 differs");
        assertTrue(new RemotePack(url, null, null, 100, "\"e\"", 3).matches(state, 100), "same ETag");
        // Without a SHA-1 the ETag decides, quotes included, so e and "e" differ.
        assertFalse(new RemotePack(url, null, null, 100, "e", 3).matches(state, 100), "the ETag is compared verbatim");
    }
}
