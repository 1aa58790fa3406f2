package com.telnorex.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Client settings, stored at config/cobbletwoclient.json.
 *
 * <p>{@link #allowedHosts} is a safety net: every HTTP response has to land on an allowed host,
 * otherwise the file is refused.
 */
public final class ClientConfig {

    public boolean enabled = true;

    /**
     * Where packs are stored, relative to the game directory. The mod manages this folder itself
     * (finds files by hash, resumes, prunes), so pick a dedicated folder.
     */
    public String packDirectory = "downloads/telnorex";

    /** The pack manifest. */
    public String manifestUrl = "https://cdn.packhost.example/pack.json";

    /** Pattern for numbered pack URLs, where {@code {n}} is the pack number. */
    public String packUrlPattern = "https://cdn.packhost.example/cobblemon{n}.zip";

    /** Range of {@code {n}} substituted into {@link #packUrlPattern}, inclusive. */
    public int patternStart = 1;
    public int patternMax = 100;

    /** Concurrent probe requests against {@link #packUrlPattern}. */
    public int patternProbeThreads = 12;

    /** Pack used when the manifest cannot be read. */
    public String fallbackPackUrl = "https://cdn.packhost.example/cobblemon8.zip";

    /** Known SHA-1 of {@link #fallbackPackUrl}, blank when unknown. */
    public String fallbackSha1 = "";

    /** Hosts that downloads may come from, including redirect targets. */
    public List<String> allowedHosts = new ArrayList<>(List.of("cdn.packhost.example"));

    /** Parallel download threads. */
    public int downloadThreads = 6;

    /** Chunk size for ranged downloads. Smaller means finer resume granularity but more requests. */
    public int chunkSizeBytes = 8 * 1024 * 1024;

    /** Reload resources right after a download when no world is loaded; otherwise it applies on next launch. */
    public boolean applyWhenIdle = true;

    public int timeoutSeconds = 30;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static ClientConfig load(Path file) {
        ClientConfig config = new ClientConfig();
        if (Files.isRegularFile(file)) {
            try {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                ClientConfig parsed = GSON.fromJson(json, ClientConfig.class);
                if (parsed != null) {
                    config = parsed;
                }
            } catch (Exception e) {
                TelnorexClient.LOGGER.warn("[TelnorexClient] Could not read {}, using defaults", file, e);
            }
        }
        config.sanitise();
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(config), StandardCharsets.UTF_8);
        } catch (IOException e) {
            TelnorexClient.LOGGER.warn("[TelnorexClient] Could not write {}", file, e);
        }
        return config;
    }

    private void sanitise() {
        if (allowedHosts == null || allowedHosts.isEmpty()) {
            allowedHosts = new ArrayList<>(List.of("cdn.packhost.example"));
        }
        if (packDirectory == null || packDirectory.isBlank()) {
            packDirectory = "downloads/telnorex";
        }
        patternStart = Math.clamp(patternStart, 0, 100000);
        patternMax = Math.clamp(patternMax, patternStart, 100000);
        patternProbeThreads = Math.clamp(patternProbeThreads, 1, 32);
        downloadThreads = Math.clamp(downloadThreads, 1, 16);
        chunkSizeBytes = Math.clamp(chunkSizeBytes, 1024 * 1024, 64 * 1024 * 1024);
        timeoutSeconds = Math.clamp(timeoutSeconds, 5, 300);
        if (fallbackSha1 == null) {
            fallbackSha1 = "";
        }
        fallbackSha1 = fallbackSha1.trim().toLowerCase(Locale.ROOT);
    }

    public boolean hostAllowed(String host) {
        if (host == null) {
            return false;
        }
        String needle = host.toLowerCase(Locale.ROOT);
        for (String allowed : allowedHosts) {
            if (allowed != null && allowed.trim().toLowerCase(Locale.ROOT).equals(needle)) {
                return true;
            }
        }
        return false;
    }
}
