/*
 * Drives Downloader.download against a local HTTP server in three ways: ranged chunks with a
 * resume from the journal, a whole-body reply and a redirect off the allowed hosts, and digest
 * checks. Each test writes a zip with TestGame.pack under the temp folder's cdn directory. The
 * shared server serves that folder with byte ranges and records every Range header it is sent. The
 * staging zip, its .part file and the journal all sit in the temp folder's packs directory, and
 * each successful download returns the SHA-1 of what it staged.
 */
package com.telnorex.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import host.CdnServer;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The download, and its verification. */
class DownloaderTest {

    /**
     * Also the chunk size set in serve, so pack sizes written in MiB fix how many ranged requests
     * a download makes.
     */
    private static final int MIB = 1024 * 1024;

    @TempDir
    Path dir;

    /** The ranges that the CDN stand-in was asked for. */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * The client follows redirects itself, so a 302 to another host reaches Downloader as a
     * response from that host, which the second test expects it to refuse.
     */
    private final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
    private final ClientConfig config = new ClientConfig();
    private HttpServer cdn;
    private Path staging;
    private Path journal;

    @BeforeEach
    void serve() throws IOException {
        cdn = TestGame.server(exchange -> {
            // A request without a Range header is recorded as the text null, since getFirst
            // returns null and String.valueOf turns that into the word.
            ranges.add(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            CdnServer.serve(dir.resolve("cdn"), exchange);
        });
        config.allowedHosts = List.of("localhost");
        config.chunkSizeBytes = MIB;
        staging = dir.resolve("packs/staging.zip");
        journal = dir.resolve("packs/staging.journal");
    }

    @AfterEach
    void close() {
        cdn.stop(0);
    }

    private static URI url(HttpServer server, String host, String name) {
        return URI.create("http://" + host + ":" + server.getAddress().getPort() + "/" + name);
    }

    @Test
    void downloadsInChunksAndResumesFromTheJournal() throws Exception {
        Path zip = TestGame.pack(dir.resolve("cdn/cobblemon3.zip"), 2 * MIB + 500_000, true);
        byte[] data = Files.readAllBytes(zip);
        String sha1 = Downloader.digest(zip, "SHA-1");
        RemotePack remote = new RemotePack(url(cdn, "localhost", "cobblemon3.zip"), sha1, null, data.length, null, 3);

        assertEquals(sha1, Downloader.download(http, config, remote, staging, journal));
        String last = "bytes=" + 2 * MIB + "-" + (data.length - 1);
        // Three 1 MiB chunks (0 to 1048575, 1048576 to 2097151, and 2097152 to the last byte) plus
        // the one-byte request at offset 0; compared as a set so the order of chunk requests does
        // not matter, while the count of four shows none was asked twice.
        assertEquals(Set.of("bytes=0-0", "bytes=0-" + (MIB - 1), "bytes=" + MIB + "-" + (2 * MIB - 1), last), Set.copyOf(ranges));
        assertEquals(4, ranges.size());
        assertFalse(Files.exists(journal));

        // Interrupted after the first two chunks: only the third is fetched again.
        Files.delete(staging);
        // The part file has the full length, holding the real first 2 MiB and zeros after it, and
        // the journal marks chunks 0 and 1 as done.
        Files.write(dir.resolve("packs/staging.zip.part"), Arrays.copyOf(Arrays.copyOf(data, 2 * MIB), data.length));
        Files.writeString(journal, "0\n1\n");
        ranges.clear();
        assertEquals(sha1, Downloader.download(http, config, remote, staging, journal));
        // Compared as a list: the one-byte request comes first, then chunk 2 alone.
        assertEquals(List.of("bytes=0-0", last), ranges);
        // The whole file matching shows chunk 2 was written over the zeros and the two journaled
        // chunks were kept.
        assertArrayEquals(data, Files.readAllBytes(staging));
    }

    @Test
    void streamsWholeWithoutRangesAndRefusesHostsOffTheList() throws Exception {
        Path zip = TestGame.pack(dir.resolve("cdn/cobblemon3.zip"), 300_000, true);
        String sha1 = Downloader.digest(zip, "SHA-1");
        // Answers 200 with the whole file whatever Range was asked, so the download has to take a
        // full body instead of chunks.
        HttpServer plain = TestGame.server(exchange -> {
            try (exchange) {
                byte[] body = Files.readAllBytes(zip);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        });
        HttpServer redirect = TestGame.server(exchange -> {
            try (exchange) {
                exchange.getResponseHeaders().set("Location", url(cdn, "127.0.0.1", "cobblemon3.zip").toString());
                exchange.sendResponseHeaders(302, -1);
            }
        });
        try {
            RemotePack whole = new RemotePack(url(plain, "localhost", "cobblemon3.zip"), sha1, null, Files.size(zip), null, 3);
            assertEquals(sha1, Downloader.download(http, config, whole, staging, journal));
            assertArrayEquals(Files.readAllBytes(zip), Files.readAllBytes(staging));

            RemotePack moved = new RemotePack(url(redirect, "localhost", "cobblemon3.zip"), sha1, null, Files.size(zip), null, 3);
            IOException refused = assertThrows(IOException.class, () -> Downloader.download(http, config, moved, staging, journal));
            assertEquals("Refusing response from disallowed host 127.0.0.1", refused.getMessage());
        } finally {
            plain.stop(0);
            redirect.stop(0);
        }
    }

    @Test
    void verifiesTheSha1ElseTheMd5AndDropsAMismatch() throws Exception {
        Path zip = TestGame.pack(dir.resolve("cdn/cobblemon3.zip"), 300_000, true);
        URI url = url(cdn, "localhost", "cobblemon3.zip");
        long size = Files.size(zip);
        Path part = dir.resolve("packs/staging.zip.part");

        // Only the SHA-1 is wrong here, the MD5 being the zip's own, and the SHA-1 is the one
        // checked; the failure must leave no part, staging or journal file.
        IOException sha1 = assertThrows(IOException.class, () -> Downloader.download(http, config,
                new RemotePack(url, "0".repeat(40), Downloader.digest(zip, "MD5"), size, null, 3), staging, journal));
        assertTrue(sha1.getMessage().startsWith("SHA-1 mismatch"), sha1.getMessage());
        assertFalse(Files.exists(part) || Files.exists(staging) || Files.exists(journal));

        // With no SHA-1 given, the MD5 is checked instead.
        IOException md5 = assertThrows(IOException.class, () -> Downloader.download(http, config,
                new RemotePack(url, null, "0".repeat(32), size, null, 3), staging, journal));
        assertTrue(md5.getMessage().startsWith("MD5 mismatch"), md5.getMessage());
        assertFalse(Files.exists(part));

        String sha1OfZip = Downloader.digest(zip, "SHA-1");
        RemotePack byMd5 = new RemotePack(url, null, Downloader.digest(zip, "MD5"), size, null, 3);
        // Verified by MD5 alone, the call still returns the SHA-1 of the staged file.
        assertEquals(sha1OfZip, Downloader.download(http, config, byMd5, staging, journal));
        RemotePack unverified = new RemotePack(url, null, null, size, null, 3);
        assertEquals(sha1OfZip, Downloader.download(http, config, unverified, staging, journal), "kept with a warning");
    }
}
