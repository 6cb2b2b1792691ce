package com.zensalio.aeronauticsstructuretool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Recognises the blueprint roots the preview can read: the mod's own format and Create's physical
 * schematic format.
 */
final class CreatePhysicalSchematicSupport {
    private CreatePhysicalSchematicSupport() {
    }

    /**
     * Reads gzip-compressed NBT and returns its root when it is a blueprint root, otherwise null.
     * A native root has a "format" entry and a "sublevels" list. A Create physical schematic root
     * has a "sub_levels" list; its root-level "palette"/"blocks" are optional, since a schematic
     * whose blocks all sit in sub-levels has none. A plain Create schematic without "sub_levels"
     * gives null. Bytes that are not gzip NBT, or a damaged tree, throw IOException with the
     * reader's message, so a broken file is not reported as an unsupported format.
     */
    @Nullable
    static CompoundTag readRoot(byte[] bytes) throws IOException {
        CompoundTag root;
        try (InputStream input = new ByteArrayInputStream(bytes)) {
            // unlimitedHeap puts no size cap on the tree read.
            root = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap());
        }

        // "format" may have any tag type; "sublevels" must be a list.
        boolean nativeRoot = root.contains("format") && root.contains("sublevels", Tag.TAG_LIST);
        boolean physicalSchematicRoot = root.contains("sub_levels", Tag.TAG_LIST);
        // A root that fits both formats is returned unchanged; the caller tells them apart.
        return nativeRoot || physicalSchematicRoot ? root : null;
    }
}
