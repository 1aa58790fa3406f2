package com.telnorex.client;

import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entrypoint for the client half of the mod.
 *
 * <p>On startup it picks up the installed pack, then checks for and downloads updates on a
 * background worker thread, so the game thread never waits on the network. The pack, its state
 * and a resume journal live on disk, so a later launch continues where this one stopped. Older
 * packs are pruned on start and after an install, keeping the active one.
 */
public final class TelnorexClient implements ClientModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("TelnorexClient");

    /** Name of the in-progress download inside the pack directory. */
    private static final String STAGING = "staging.zip";

    @Override
    public void onInitializeClient() {
        Path configFile = FabricLoader.getInstance().getConfigDir().resolve("cobbletwoclient.json");
        ClientConfig config = ClientConfig.load(configFile);

        if (!config.enabled) {
            LOGGER.info("[TelnorexClient] Disabled in config, doing nothing");
            return;
        }

        PresenceChannel.register();

        PackStore store = PackStore.get();
        store.init(FabricLoader.getInstance().getGameDir(), config.packDirectory);

        PackState state = PackState.load(store.stateFile());
        if (state.fileName != null) {
            Path installed = store.packFile(state.fileName);
            if (Files.isRegularFile(installed)) {
                store.setActivePack(installed);
                LOGGER.info("[TelnorexClient] Using installed pack {} ({})", state.fileName, shortHash(state.sha1));
            } else {
                LOGGER.warn("[TelnorexClient] State names {} but the file is gone", state.fileName);
            }
        }
        if (state.needsRewrite) {
            // The loaded state asked to be written back in its current form.
            state.save(store.stateFile());
            LOGGER.info("[TelnorexClient] Cleaned up the state file");
        }

        store.pruneOldPacks(store.activePack());

        Thread worker = new Thread(() -> {
            try {
                checkForUpdate(config, store, state);
            } catch (Throwable e) {
                LOGGER.error("[TelnorexClient] Update check failed", e);
                DownloadProgress.idle();
            }
        }, "telnorex-client");
        worker.setDaemon(true);
        worker.setPriority(Thread.NORM_PRIORITY - 2);
        worker.start();
    }

    private void checkForUpdate(ClientConfig config, PackStore store, PackState state) throws Exception {
        HttpClient http = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(config.timeoutSeconds))
            .build();

        DownloadProgress.checking();
        RemotePack remote = RemotePack.resolve(http, config);
        if (remote == null) {
            LOGGER.warn("[TelnorexClient] Could not reach the CDN, keeping what is installed");
            DownloadProgress.idle();
            return;
        }

        long installedSize = -1;
        if (store.hasActivePack()) {
            installedSize = Files.size(store.activePack());
        }
        if (store.hasActivePack() && remote.matches(state, installedSize)) {
            LOGGER.info("[TelnorexClient] Pack is already up to date ({}), nothing to download", shortHash(state.sha1));
            DownloadProgress.idle();
            return;
        }

        LOGGER.info("[TelnorexClient] New pack available{}", remote.number() > 0 ? " (number " + remote.number() + ")" : "");

        Path staging = store.packFile(STAGING);
        Path journal = store.packFile("staging.journal");
        discardStagingIfTargetChanged(store, remote, staging, journal);
        long started = System.nanoTime();
        String sha1 = Downloader.download(http, config, remote, staging, journal);
        long seconds = (System.nanoTime() - started) / 1_000_000_000L;

        Path finalPack = store.packFile("pack-" + sha1 + ".zip");
        Files.move(staging, finalPack, StandardCopyOption.REPLACE_EXISTING);

        state.sha1 = sha1;
        state.fileName = finalPack.getFileName().toString();
        state.size = Files.size(finalPack);
        state.etag = remote.etag();
        state.packNumber = Math.max(remote.number(), 0);
        state.save(store.stateFile());

        store.setActivePack(finalPack);
        // Remove older packs, keeping the new one.
        store.pruneOldPacks(finalPack);
        Files.deleteIfExists(store.packFile("staging.target"));

        LOGGER.info("[TelnorexClient] Installed {} ({} MB in {}s)", state.fileName, state.size / (1024 * 1024), seconds);
        DownloadProgress.done();
        applyIfIdle(config);
    }

    /** Drop staged data downloaded for a different pack, so a new version can never mix pieces in. */
    private void discardStagingIfTargetChanged(PackStore store, RemotePack remote, Path staging, Path journal) {
        Path marker = store.packFile("staging.target");
        String target = remote.sha1() != null ? remote.sha1() : remote.url().toString();
        try {
            String previous = Files.isRegularFile(marker) ? Files.readString(marker, StandardCharsets.UTF_8).trim() : null;
            if (previous != null && !previous.equals(target)) {
                LOGGER.info("[TelnorexClient] Staged data is for an older pack, discarding it");
                Files.deleteIfExists(staging.resolveSibling(staging.getFileName() + ".part"));
                Files.deleteIfExists(journal);
            }
            Files.writeString(marker, target, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.debug("[TelnorexClient] Could not track staging target", e);
        }
    }

    /**
     * Reloads resources so a freshly downloaded pack takes effect without a restart, but only
     * while no world is loaded. In a world, nothing happens and the next launch applies it.
     */
    private void applyIfIdle(ClientConfig config) {
        if (!config.applyWhenIdle) {
            LOGGER.info("[TelnorexClient] Pack will be applied on next launch");
            return;
        }
        var client = class_310.method_1551();
        if (client == null) {
            return;
        }
        client.execute(() -> {
            if (client.field_1687 != null) {
                LOGGER.info("[TelnorexClient] In a world, deferring the reload to next launch");
                return;
            }
            LOGGER.info("[TelnorexClient] Applying the new pack now");
            client.method_1521();
        });
    }

    private static String shortHash(String sha1) {
        return sha1 != null && sha1.length() >= 8 ? sha1.substring(0, 8) : "no hash";
    }
}
