package com.zensalio.aeronauticsstructuretool;

/**
 * One blueprint file of the client save directory, named by its file name including
 * SubLevelFileStore.FILE_EXTENSION.
 */
public record BlueprintListEntry(String fileName) {
    /**
     * The file name is the key ClientToolState persists as selectedFile, so a stored selection
     * finds the same file again after a restart.
     */
    public String selectionKey() {
        return fileName;
    }

    /**
     * The file name without its extension; this is also the name SubLevelFileStore resolves the
     * file by.
     */
    public String displayName() {
        // Listed entries have a non-empty display name that sanitize leaves unchanged, so the
        // store reaches this same file by it.
        return SubLevelFileStore.displayName(fileName);
    }
}
