package com.telnorex.client;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import net.minecraft.class_2561;
import net.minecraft.class_3258;
import net.minecraft.class_3262;
import net.minecraft.class_3264;
import net.minecraft.class_3288;
import net.minecraft.class_5352;
import net.minecraft.class_9224;
import net.minecraft.class_9225;

/**
 * Where the downloaded resource pack lives, and the one place that turns a path into a pack handle.
 *
 * <p>Everything that touches the pack directory asks here rather than building the path itself.
 */
public final class PackStore {

    /** The id every pack handle opened here carries. */
    private static final String PACK_ID = "telnorex_assets";

    private static final PackStore INSTANCE = new PackStore();

    /**
     * Null until init runs. stateFile and packFile assume init has run; only pruneOldPacks checks
     * for null.
     */
    private volatile Path directory;

	private volatile Path activePack;

    /** The profile built for {@link #activePack}, keyed on the path it was built from so a new download invalidates it. */
    private volatile class_3288 cachedProfile;
	
	/**
	 * Compared with equals on the path, so the cache holds only while the active pack is the very
	 * same path.
	 */
	private volatile Path cachedProfileSource;
	
    /** The legacy directory, under the game directory. */
    private static final String LEGACY_DIRECTORY = "telnorex-assets";

    public static PackStore get() {
        return INSTANCE;
    }

    private PackStore() {
    }

    /**
     * Resolves the pack directory under the game directory and creates it. Blank and ".." parts of the
     * configured path are dropped, so the directory stays inside the game directory.
     */
	public void init(final Path gameDir, final String relativeDirectory) {
        Path resolved = gameDir;
        // Splits on both slash kinds so one config works on every OS; "a/../b" resolves to
        // gameDir/a/b.
        for (final String part : relativeDirectory.split("[/\\\\]")) {
            if (part.isBlank() || part.equals("..")) {
                continue;
            }
            resolved = resolved.resolve(part);
        }
        this.directory = resolved;
        try {
            Files.createDirectories(this.directory);
        } catch (final IOException e) {
            TelnorexClient.LOGGER.error("[TelnorexClient] Could not create {}", this.directory, e);
        }
        // Runs after the directory is created, so moved files always have a target directory.
        migrateLegacy(gameDir);
    }

    /** Moves the files of the legacy directory into the current one, then removes the legacy directory once it is empty. */
    private void migrateLegacy(final Path gameDir) {
        final Path legacy = gameDir.resolve(LEGACY_DIRECTORY);
        // Nothing to move when the configured directory is the legacy one.
        if (legacy.equals(this.directory) || !Files.isDirectory(legacy)) {
            return;
        }
        try (final DirectoryStream<Path> stream = Files.newDirectoryStream(legacy)) {
            for (final Path entry : stream) {
                // Subdirectories stay behind, which keeps the legacy directory non-empty.
                if (!Files.isRegularFile(entry)) {
                    continue;
                }
                final Path target = this.directory.resolve(entry.getFileName().toString());
                try {
                    // A legacy file overwrites a same-named file already in the new directory.
                    Files.move(entry, target, StandardCopyOption.REPLACE_EXISTING);
                    TelnorexClient.LOGGER.info("[TelnorexClient] Moved {} into {}", entry.getFileName(), this.directory);
                } catch (final IOException e) {
                    TelnorexClient.LOGGER.warn("[TelnorexClient] Could not move {}", entry.getFileName(), e);
                }
            }
        } catch (final IOException e) {
            TelnorexClient.LOGGER.warn("[TelnorexClient] Could not read the old directory {}", legacy, e);
            // Keeps the legacy directory when it could not be listed.
            return;
        }
        try {
            // Fails while anything is left, such as a subdirectory or a file that could not be
            // moved, and is tried again on the next init.
            Files.deleteIfExists(legacy);
        } catch (final IOException e) {
            TelnorexClient.LOGGER.debug("[TelnorexClient] Old directory {} is not empty yet", legacy, e);
        }
    }

    public Path directory() {
        return this.directory;
    }

    /** The state file that records the installed pack. */
    public Path stateFile() {
        return this.directory.resolve("state.json");
    }

    /** A file inside the pack directory, by name. */
    public Path packFile(final String fileName) {
        return this.directory.resolve(fileName);
    }

    /** Sets the pack file to load and drops the cached profile. */
    public void setActivePack(final Path pack) {
        // The cached profile belongs to the old path, so it is dropped together with it.
        this.activePack = pack;
        this.cachedProfile = null;
        this.cachedProfileSource = null;
    }

    /** The active pack file, {@code null} when none is set. */
    public Path activePack() {
        return this.activePack;
    }

    /** Whether an active pack is set and exists on disk. */
    public boolean hasActivePack() {
        final Path pack = this.activePack;
        return pack != null && Files.isRegularFile(pack);
    }

    /**
     * Opens the active pack as a resource pack. Returns {@code null} when there is no pack yet or it cannot be opened.
     */
    public class_3262 openPack() {
        // Reads the volatile field once, so a concurrent setActivePack cannot change the path
        // partway through.
        final Path pack = this.activePack;
        if (pack == null || !Files.isRegularFile(pack)) {
            return null;
        }
        try {
            final class_9224 info = new class_9224(PACK_ID, class_2561.method_43470("Telnorex Assets"), class_5352.field_25347, Optional.empty());
            final class_3258.class_8615 factory = new class_3258.class_8615(pack);
            class_3288 profile = this.cachedProfile;
            // Rebuilds when nothing is cached or the active path changed since the profile was
            // built.
            if (profile == null || !pack.equals(this.cachedProfileSource)) {
                profile = class_3288.method_45275(
                        info,
                        factory,
                        class_3264.field_14188,
                        new class_9225(true, class_3288.class_3289.field_14280, true));
                this.cachedProfile = profile;
                this.cachedProfileSource = pack;
            }
            // A null profile is cached as null, so it is rebuilt on every call until one succeeds.
            if (profile != null) {
                return profile.method_14458();
            }
            // A pack without a usable pack.mcmeta is still opened directly.
            TelnorexClient.LOGGER.warn("[TelnorexClient] {} has no usable pack.mcmeta, loading it raw", pack.getFileName());
            return factory.method_52424(info);
        } catch (final Exception e) {
            TelnorexClient.LOGGER.error("[TelnorexClient] Could not open {}", pack, e);
            return null;
        }
    }

    /**
     * Deletes every {@code pack-*.zip} in the directory except {@code keep}. A file that cannot be deleted,
     * because it is still held open, is left for the next launch.
     */
    public void pruneOldPacks(final Path keep) {
        final Path dir = this.directory;
        if (dir == null) {
            return;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (final Path entry : stream) {
                if (!Files.isRegularFile(entry)) {
                    continue;
                }
                final String name = entry.getFileName().toString();
                // Only pack-*.zip names are candidates, so state.json and other files are never
                // removed.
                if (!name.startsWith("pack-") || !name.endsWith(".zip")) {
                    continue;
                }
                // Compared as paths, not as files: keep must be built the way packFile builds it,
                // or the kept pack is deleted too. A null keep deletes every pack.
                if (keep != null && entry.equals(keep)) {
                    continue;
                }
                try {
                    Files.delete(entry);
                    TelnorexClient.LOGGER.info("[TelnorexClient] Removed old pack {}", name);
                } catch (final IOException e) {
                    // Held open by the running client, it goes next launch instead.
                    TelnorexClient.LOGGER.info("[TelnorexClient] {} is still in use, will remove it next launch", name);
                }
            }
        } catch (final IOException e) {
            TelnorexClient.LOGGER.warn("[TelnorexClient] Could not scan {}", dir, e);
        }
    }
}
