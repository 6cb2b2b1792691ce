package com.zensalio.aeronauticsstructuretool;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Client-side view of the blueprint files in SubLevelFileStore's client save directory. Reading
 * goes through SubLevelFileStore, so both sides agree on where a name points.
 */
public final class LocalBlueprintLibrary {
    private LocalBlueprintLibrary() {
    }

    /**
     * Every regular file ending in FILE_EXTENSION, sorted by display name ignoring case, ties
     * broken by the exact name. A file is left out when its display name is empty or would change
     * under SubLevelFileStore.sanitize (for example "ship (1).excraft"), because every store method
     * sanitizes the name first and so could never reach that file. A missing or unreadable
     * directory gives an empty list.
     */
    public static List<BlueprintListEntry> listClientEntries() {
        Path directory = SubLevelFileStore.getSaveDirectory(FMLPaths.GAMEDIR.get());
        if (!Files.isDirectory(directory)) {
            return List.of();
        }

        List<BlueprintListEntry> entries = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory)) {
            for (Path file : files) {
                String fileName = file.getFileName().toString();
                if (!fileName.endsWith(SubLevelFileStore.FILE_EXTENSION) || !Files.isRegularFile(file)) {
                    continue;
                }
                String displayName = SubLevelFileStore.displayName(fileName);
                if (displayName.isEmpty() || !SubLevelFileStore.sanitize(displayName).equals(displayName)) {
                    continue;
                }
                entries.add(new BlueprintListEntry(fileName));
            }
        } catch (IOException | DirectoryIteratorException exception) {
            // A directory that fails part way is treated like an unreadable one rather than
            // showing a partial list.
            return List.of();
        }

        entries.sort(Comparator.comparing(BlueprintListEntry::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(BlueprintListEntry::displayName));
        return entries;
    }

    /**
     * Reads the entry's file through SubLevelFileStore.readClientBlueprintBytes, which takes the
     * name without extension. Throws IOException when the file is gone or cannot be read.
     */
    public static byte[] readClientBlueprintBytes(BlueprintListEntry entry) throws IOException {
        return SubLevelFileStore.readClientBlueprintBytes(entry.displayName());
    }
}
