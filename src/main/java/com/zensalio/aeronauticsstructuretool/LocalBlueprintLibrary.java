package com.zensalio.aeronauticsstructuretool;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Client-side view of the blueprint files in SubLevelFileStore's client save directory. Reading
 * goes through SubLevelFileStore, so both sides agree on where a name points.
 */
public final class LocalBlueprintLibrary {
    private LocalBlueprintLibrary() {
    }

    /**
     * Every regular file ending in FILE_EXTENSION, sorted by file name. A file is left out when its
     * display name is empty or would change under SubLevelFileStore.sanitize (for example
     * "ship (1).excraft"), because every store method sanitizes the name first and so could never
     * reach that file. A missing or unreadable directory gives an empty list.
     */
    public static List<BlueprintListEntry> listClientEntries() {
        // Files.list holds the directory open until the stream is closed, which try-with-resources
        // does.
        try (Stream<Path> files = Files.list(SubLevelFileStore.getSaveDirectory(FMLPaths.GAMEDIR.get()))) {
            // Directories are skipped even when their name ends in the extension.
            return files.filter(Files::isRegularFile)
                    .map(file -> file.getFileName().toString())
                    .filter(fileName -> fileName.endsWith(SubLevelFileStore.FILE_EXTENSION))
                    .sorted()
                    .map(BlueprintListEntry::new)
                    .filter(entry -> !entry.displayName().isEmpty()
                            && SubLevelFileStore.sanitize(entry.displayName()).equals(entry.displayName()))
                    .toList();
        } catch (IOException | UncheckedIOException exception) {
            return List.of();
        }
    }

    /**
     * Reads the entry's file through SubLevelFileStore.readClientBlueprintBytes, which takes the
     * name without extension. Throws IOException when the file is gone or cannot be read.
     */
    public static byte[] readClientBlueprintBytes(BlueprintListEntry entry) throws IOException {
        return SubLevelFileStore.readClientBlueprintBytes(entry.displayName());
    }
}
