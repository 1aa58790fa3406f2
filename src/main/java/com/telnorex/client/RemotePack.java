package com.telnorex.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A pack found on the remote, with as much of its identity as could be gathered without downloading it.
 *
 * @param url the URL of the pack
 * @param sha1 SHA-1 when known
 * @param md5 MD5 recovered from an S3-style {@code ETag}, lowercase hex, otherwise {@code null}
 * @param size size in bytes when known, otherwise {@code -1}
 * @param etag {@code ETag} verbatim, including any quoting
 * @param number version number parsed from the file name, or {@code -1} when there is none
 */
public record RemotePack(URI url, String sha1, String md5, long size, String etag, int number) {

    /**
     * Final version digits in a file name, {@code telnorex-assets-128.zip} yields {@code 128}.
     */
    private static final Pattern TRAILING_NUMBER = Pattern.compile("(\\d+)(?=\\.[A-Za-z0-9]+$)");

    /** A 32-hex-digit value only, S3 wraps it in quotes, the quotes are stripped first. */
    private static final Pattern MD5_ETAG = Pattern.compile("[0-9a-fA-F]{32}");

    /**
     * Finds the pack to install, first match wins: explicit {@link #fromManifest manifest}, then {@link #fromPattern probe series},
     * then {@link #fromHead a HEAD on the fallback URL}.
     *
     * @return the pack, or {@code null} when the fallback URL does not resolve either
     */
    public static RemotePack resolve(final HttpClient http, final ClientConfig config) {
        // The order is fixed: manifest, then the probe series, then the fallback. The first
        // non-null result wins.
        final RemotePack manifest = fromManifest(http, config);
        if (manifest != null) {
            return manifest;
        }
        final RemotePack probed = fromPattern(http, config);
        if (probed != null) {
            TelnorexClient.LOGGER.info("[TelnorexClient] Highest pack found: {}",
                    probed.number() > 0 ? "number " + probed.number() : "the unnumbered one");
            return probed;
        }
        TelnorexClient.LOGGER.info("[TelnorexClient] Nothing found by probing, using the fallback URL");
        // The configured fallback SHA-1 is recorded as the pack's SHA-1 without being checked
        // here.
        return fromHead(http, config, URI.create(config.fallbackPackUrl), config.fallbackSha1);
    }

    /**
     * Asks the manifest endpoint for the pack, the manifest itself is allow listed like any other URL because it is a URL too.
     */
    private static RemotePack fromManifest(final HttpClient http, final ClientConfig config) {
        if (config.manifestUrl == null || config.manifestUrl.isBlank()) {
            return null;
        }
        try {
            final URI uri = URI.create(config.manifestUrl);
            if (!config.hostAllowed(uri.getHost())) {
                TelnorexClient.LOGGER.warn("[TelnorexClient] Manifest host {} is not allowed", uri.getHost());
                return null;
            }
            final HttpRequest request = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(config.timeoutSeconds))
                    .header("Accept", "application/json")
                    .GET()
                    .build();
            final HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Checks the host again on the response URI, which is where any redirects ended.
            if (response.statusCode() != 200 || !config.hostAllowed(response.uri().getHost())) {
                return null;
            }
            final JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            // A non-string value throws, and the catch below turns that into no manifest.
            final String url = json.has("url") ? json.get("url").getAsString() : null;
            final String sha1 = json.has("sha1") ? json.get("sha1").getAsString() : null;
            final long size = json.has("size") ? json.get("size").getAsLong() : -1L;
            if (url == null || sha1 == null) {
                TelnorexClient.LOGGER.warn("[TelnorexClient] Manifest is missing url or sha1");
                return null;
            }
            final URI packUri = URI.create(url);
            if (!config.hostAllowed(packUri.getHost())) {
                TelnorexClient.LOGGER.warn("[TelnorexClient] Manifest points at disallowed host {}", packUri.getHost());
                return null;
            }
            // The manifest gives no ETag or MD5, so matches relies on the SHA-1, which is
            // lowercased here.
            return new RemotePack(packUri, sha1.trim().toLowerCase(Locale.ROOT), null, size, null, numberIn(packUri));
        } catch (final Exception e) {
            TelnorexClient.LOGGER.debug("[TelnorexClient] Manifest lookup failed", e);
            return null;
        }
    }

    /**
     * Probes the pattern series and returns the pack with the highest number found.
     */
    private static RemotePack fromPattern(final HttpClient http, final ClientConfig config) {
        final String pattern = config.packUrlPattern;
        if (pattern == null || pattern.isBlank() || !pattern.contains("{n}")) {
            return null;
        }
        final List<Integer> numbers = new ArrayList<>();
        // Inclusive of both ends. When start is above max, only the unnumbered URL is probed.
        for (int n = config.patternStart; n <= config.patternMax; n++) {
            numbers.add(n);
        }
        // patternProbeThreads must be at least 1, or newFixedThreadPool throws before the try.
        final ExecutorService pool = Executors.newFixedThreadPool(config.patternProbeThreads, runnable -> {
            final Thread thread = new Thread(runnable, "telnorex-client-probe");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        });
        try {
            // Submitted first but consulted only when no numbered URL answers.
            final Future<RemotePack> unnumbered = pool.submit(() -> probe(http, config, pattern.replace("{n}", "")));
            final List<Future<RemotePack>> futures = new ArrayList<>();
            for (final int n : numbers) {
                final String url = pattern.replace("{n}", Integer.toString(n));
                futures.add(pool.submit(() -> probe(http, config, url)));
            }
            RemotePack best = null;
            for (final Future<RemotePack> future : futures) {
                final RemotePack found = get(future);
                // The number is parsed from the URL, not taken from n. Strict greater-than keeps
                // the earlier probe on a tie. If 2 and 4 answer out of 1 to 5, 4 wins.
                if (found != null && (best == null || found.number() > best.number())) {
                    best = found;
                }
            }
            if (best != null) {
                return best;
            }
            return get(unnumbered);
        } finally {
            // Interrupts any probe still running, in practice the unnumbered one when a numbered
            // pack won.
            pool.shutdownNow();
        }
    }

    /** A probe that failed or was interrupted counts as not found. */
    private static RemotePack get(final Future<RemotePack> future) {
        try {
            return future.get();
        } catch (final InterruptedException ignored) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
            return null;
        } catch (final ExecutionException ignored) {
            return null;
        }
    }

    private static RemotePack probe(final HttpClient http, final ClientConfig config, final String url) {
        final URI uri;
        try {
            uri = URI.create(url);
        } catch (final Exception ignored) {
            return null;
        }
        // Checks the host before any request goes out.
        if (!config.hostAllowed(uri.getHost())) {
            return null;
        }
        return fromHead(http, config, uri, null);
    }

    /**
     * The version number at the end of a file name, {@code -1} when there is none.
     */
    private static int numberIn(final URI uri) {
        final String path = uri.getPath();
        if (path == null) {
            return -1;
        }
        final Matcher matcher = TRAILING_NUMBER.matcher(path);
        int last = -1;
        // The last match wins. Digits too long for an int keep the previous value, -1 when there
        // is none.
        while (matcher.find()) {
            try {
                last = Integer.parseInt(matcher.group(1));
            } catch (final NumberFormatException ignored) {
                // Digits too long for an int, the previous value stays.
            }
        }
        return last;
    }

    /**
     * A HEAD on {@code uri}, reading size and {@code ETag} from the headers.
     *
     * @param assumedSha1 a SHA-1 to record for the pack, or {@code null}
     * @return the pack, or {@code null} when the URL does not answer 200 or the request fails
     */
    private static RemotePack fromHead(final HttpClient http, final ClientConfig config, final URI uri, final String assumedSha1) {
        try {
            final HttpRequest request = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(config.timeoutSeconds))
                    .method("HEAD", HttpRequest.BodyPublishers.noBody())
                    .build();
            final HttpResponse<Void> response = http.send(request, HttpResponse.BodyHandlers.discarding());
            if (response.statusCode() != 200 || !config.hostAllowed(response.uri().getHost())) {
                return null;
            }
            // -1 when the server sends no Content-Length.
            final long size = response.headers().firstValueAsLong("content-length").orElse(-1L);
            final String etag = response.headers().firstValue("etag").orElse(null);
            // A blank SHA-1 counts as unknown.
            final String sha1 = assumedSha1 != null && !assumedSha1.isBlank() ? assumedSha1 : null;
            return new RemotePack(uri, sha1, md5From(etag), size, etag, numberIn(uri));
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Recovers an MD5 from an S3-style {@code ETag}, {@code null} when it is not one.
     */
    private static String md5From(final String etag) {
        if (etag == null) {
            return null;
        }
        final String trimmed = etag.trim().replace("\"", "");
        // A multipart S3 ETag carries a "-part count" suffix and is not the file's MD5. A weak
        // ETag keeps its W/ prefix and so fails the match as well.
        if (trimmed.contains("-") || !MD5_ETAG.matcher(trimmed).matches()) {
            return null;
        }
        return trimmed.toLowerCase(Locale.ROOT);
    }

    /**
     * Whether the pack recorded in {@code state} is the one this result describes, checked cheapest first.
     *
     * @param state the state file
     * @param installedSize the size of the file on disk
     */
    public boolean matches(final PackState state, final long installedSize) {
        // With no recorded identity there is nothing to compare, so a download is always needed.
        if (state.sha1 == null && state.etag == null) {
            return false;
        }
        // Sizes decide only when both are known and positive.
        if (size > 0 && installedSize > 0 && installedSize != size) {
            return false;
        }
        // Pack numbers decide only when both are positive.
        if (number > 0 && state.packNumber > 0 && number != state.packNumber) {
            return false;
        }
        // When both SHA-1s are known they decide alone, ignoring case.
        if (sha1 != null && state.sha1 != null) {
            return sha1.equalsIgnoreCase(state.sha1);
        }
        // The ETag is compared verbatim, quotes included. The md5 field is not consulted here.
        return etag != null && etag.equals(state.etag);
    }
}
