// Stand-in for Minecraft's NbtIo: gzip-compressed binary NBT. The stream is one named root tag:
// type byte 10, an empty UTF name, then the compound payload.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    /** Closes the given stream. Throws IOException for non-gzip data or a malformed tree. */
    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)))) {
            byte type = data.readByte();
            if (type != Tag.TAG_COMPOUND) {
                throw new IOException("Root tag must be a compound, found type " + type);
            }
            data.readUTF();
            return (CompoundTag) readPayload(type, data, accounter);
        }
    }

    /** Closes the given stream after the gzip trailer is written. */
    public static void writeCompressed(CompoundTag root, OutputStream output) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)))) {
            data.writeByte(Tag.TAG_COMPOUND);
            data.writeUTF("");
            root.write(data);
        }
    }

    /**
     * Charges raw payload sizes (an int costs 4); Minecraft charges larger in-memory estimates per
     * tag, so the same byte limit lets more data through here.
     */
    static Tag readPayload(byte type, DataInput input, NbtAccounter accounter) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE -> {
                accounter.accountBytes(1);
                return ByteTag.valueOf(input.readByte());
            }
            case Tag.TAG_INT -> {
                accounter.accountBytes(4);
                return IntTag.valueOf(input.readInt());
            }
            case Tag.TAG_LONG -> {
                accounter.accountBytes(8);
                return LongTag.valueOf(input.readLong());
            }
            case Tag.TAG_FLOAT -> {
                accounter.accountBytes(4);
                return FloatTag.valueOf(input.readFloat());
            }
            case Tag.TAG_DOUBLE -> {
                accounter.accountBytes(8);
                return DoubleTag.valueOf(input.readDouble());
            }
            case Tag.TAG_STRING -> {
                String value = input.readUTF();
                accounter.accountBytes(2L + value.length());
                return StringTag.valueOf(value);
            }
            case Tag.TAG_INT_ARRAY -> {
                int length = readLength(input, accounter, 4);
                int[] values = new int[length];
                for (int i = 0; i < length; i++) {
                    values[i] = input.readInt();
                }
                return new IntArrayTag(values);
            }
            case Tag.TAG_LONG_ARRAY -> {
                int length = readLength(input, accounter, 8);
                long[] values = new long[length];
                for (int i = 0; i < length; i++) {
                    values[i] = input.readLong();
                }
                return new LongArrayTag(values);
            }
            case Tag.TAG_LIST -> {
                accounter.pushDepth();
                byte elementType = input.readByte();
                int length = readLength(input, accounter, 0);
                if (elementType == Tag.TAG_END && length > 0) {
                    throw new IOException("List of end tags with length " + length);
                }
                ListTag list = new ListTag();
                for (int i = 0; i < length; i++) {
                    list.add(readPayload(elementType, input, accounter));
                }
                accounter.popDepth();
                return list;
            }
            case Tag.TAG_COMPOUND -> {
                accounter.pushDepth();
                CompoundTag compound = new CompoundTag();
                byte entryType;
                while ((entryType = input.readByte()) != Tag.TAG_END) {
                    String key = input.readUTF();
                    accounter.accountBytes(2L + key.length());
                    compound.put(key, readPayload(entryType, input, accounter));
                }
                accounter.popDepth();
                return compound;
            }
            // Short and byte-array tags land here and fail, though Minecraft reads them.
            default -> throw new IOException("Unsupported NBT tag type " + type);
        }
    }

    private static int readLength(DataInput input, NbtAccounter accounter, int bytesPerElement) throws IOException {
        int length = input.readInt();
        if (length < 0) {
            throw new IOException("Negative NBT length " + length);
        }
        accounter.accountBytes(4L + (long) length * bytesPerElement);
        return length;
    }
}
