package com.telnorex.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Remembers which pack is installed, stored as JSON in the pack directory.
 *
 * <p>{@link RemotePack#matches} compares a freshly resolved pack against this to decide whether a download is needed.
 */
public final class PackState {

    /** The installed pack's SHA-1, when known. */
	public String sha1;

    /** The file name inside the pack directory. */
    public String fileName;
	
	/** Size in bytes, 0 while not yet known. */
    public long size;

    /** The {@code ETag} the server sent with the download, kept to compare on the next launch. */
    public String etag;

    /** The pack's number in a numbered series, if any. */
    public int packNumber;

    /** Fields a previous release wrote. */
    private static final String[] RETIRED_FIELDS = {"sourceUrl"};

    /** True when {@link #load} found one of the {@link #RETIRED_FIELDS} in the file; never saved. */
    public transient boolean needsRewrite;

    /**
     * Gson skips transient fields, so needsRewrite is never written back to the file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Loads the state, an absent or unreadable file yields an empty state rather than aborting. */
    public static PackState load(Path file) {
        if (Files.isRegularFile(file)) {
            try {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                // fromJson returns null for an empty file, which falls through to a fresh state
                // instead of being returned.
                PackState parsed = GSON.fromJson(json, PackState.class);
                if (parsed != null) {
                    for (String retired : RETIRED_FIELDS) {
                        // Gson ignores unknown fields, so a retired field shows only in the raw
                        // text. Any occurrence of the quoted name counts, even inside a value.
                        if (json.contains("\"" + retired + "\"")) {
                            parsed.needsRewrite = true;
                            break;
                        }
                    }
                    return parsed;
                }
            } catch (Exception e) {
                TelnorexClient.LOGGER.warn("[TelnorexClient] Unreadable state file {}, starting fresh", file, e);
            }
        }
        return new PackState();
    }

    /** Writes the state. A failure is logged rather than thrown. */
    public void save(Path file) {
        try {
            // Recreates the pack directory in case it was removed after init.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException e) {
            TelnorexClient.LOGGER.warn("[TelnorexClient] Could not persist state to {}", file, e);
        }
    }
}
