// Stand-in for Create's Contraption: a set of blocks at positions local to an anchor, written to and read from NBT.
package com.simibubi.create.content.contraptions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

/**
 * NBT format written by {@link #writeNBT} and read by {@link #fromNBT}:
 * <pre>
 * {
 *   Type: "contraption",                       // id given to registerType; unknown ids read as null
 *   Blocks: {
 *     Palette: [ {Name: "ns:path", Properties: {name: value, ...}}, ... ],   // Properties only when the block has any
 *     BlockList: [ {Pos: long (BlockPos.asLong of the local position), State: int (palette index),
 *                   Data: {block entity nbt}  // only when the block carries block entity data
 *                  }, ... ]
 *   }
 * }
 * </pre>
 * Reading resolves Name through BuiltInRegistries.BLOCK; entries whose block is unknown, whose State
 * index has no usable palette entry, or that have no Pos are skipped. Property names or values the
 * block does not know are ignored, so that property keeps its default.
 */
public class Contraption {
    public static final String TYPE_ID = "contraption";

    private static final Map<String, Supplier<? extends Contraption>> TYPES = new LinkedHashMap<>();

    static {
        registerType(TYPE_ID, Contraption::new);
    }

    private final Map<BlockPos, StructureBlockInfo> blocks = new LinkedHashMap<>();

    /**
     * Create's Contraption is abstract and made only through subclasses; this stub can be created
     * directly and is registered under its own Type, so plain contraptions read back.
     */
    public Contraption() {
    }

    /** Makes fromNBT create contraptions of a subclass for tags whose Type is the given id. */
    public static void registerType(String typeId, Supplier<? extends Contraption> factory) {
        TYPES.put(typeId, factory);
    }

    /** The Type written for this contraption; subclasses registered under another id override it. */
    public String getTypeId() {
        return TYPE_ID;
    }

    /**
     * Puts a block at a position local to the contraption's anchor, replacing what was there. Air is
     * not part of a contraption, so it is ignored. The block entity data is copied without its world
     * x/y/z; null or empty data means the block has none.
     */
    public void addBlock(BlockPos localPos, BlockState state, CompoundTag blockEntityData) {
        if (state == null || state.isAir()) {
            return;
        }
        CompoundTag data = null;
        if (blockEntityData != null && !blockEntityData.isEmpty()) {
            data = blockEntityData.copy();
            data.remove("x");
            data.remove("y");
            data.remove("z");
        }
        blocks.put(localPos, new StructureBlockInfo(localPos, state, data));
    }

    /** The blocks by local position (read-only view; use addBlock to change it). */
    public Map<BlockPos, StructureBlockInfo> getBlocks() {
        return Collections.unmodifiableMap(blocks);
    }

    /**
     * Writes the contraption in the format described on the class. The format is the same for a
     * spawn packet and for saving, so spawnPacket does not change the output.
     */
    public CompoundTag writeNBT(HolderLookup.Provider registries, boolean spawnPacket) {
        Map<BlockState, Integer> paletteIndex = new LinkedHashMap<>();
        ListTag palette = new ListTag();
        ListTag blockList = new ListTag();
        for (StructureBlockInfo info : blocks.values()) {
            Integer index = paletteIndex.get(info.state());
            if (index == null) {
                CompoundTag stateTag = BuiltInRegistries.BLOCK.getKey(info.state().getBlock()) == null ? null : NbtUtils.writeBlockState(info.state());
                if (stateTag == null) {
                    // A block without a registry id could never be read back, so it is left out.
                    continue;
                }
                index = palette.size();
                palette.add(stateTag);
                paletteIndex.put(info.state(), index);
            }
            CompoundTag entry = new CompoundTag();
            entry.putLong("Pos", info.pos().asLong());
            entry.putInt("State", index);
            if (info.nbt() != null && !info.nbt().isEmpty()) {
                entry.put("Data", info.nbt().copy());
            }
            blockList.add(entry);
        }

        CompoundTag blocksTag = new CompoundTag();
        blocksTag.put("Palette", palette);
        blocksTag.put("BlockList", blockList);

        CompoundTag tag = new CompoundTag();
        tag.putString("Type", getTypeId());
        tag.put("Blocks", blocksTag);
        return tag;
    }

    /**
     * Creates the contraption a tag describes, or null when the tag is null or its Type is missing
     * or unknown. spawnData says whether the tag came from a spawn packet; the format is the same
     * either way.
     */
    public static Contraption fromNBT(Level level, CompoundTag tag, boolean spawnData) {
        if (tag == null) {
            return null;
        }
        Supplier<? extends Contraption> factory = TYPES.get(tag.getString("Type"));
        if (factory == null) {
            return null;
        }
        Contraption contraption = factory.get();
        contraption.readNBT(level, tag, spawnData);
        return contraption;
    }

    /** Replaces the blocks with those in the tag's Blocks compound. */
    protected void readNBT(Level level, CompoundTag tag, boolean spawnData) {
        blocks.clear();
        CompoundTag blocksTag = tag.getCompound("Blocks");

        ListTag palette = blocksTag.getList("Palette", Tag.TAG_COMPOUND);
        BlockState[] states = new BlockState[palette.size()];
        for (int i = 0; i < palette.size(); i++) {
            BlockState state = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), palette.getCompound(i));
            states[i] = state.isAir() ? null : state;
        }

        ListTag blockList = blocksTag.getList("BlockList", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag entry = blockList.getCompound(i);
            if (!entry.contains("Pos", Tag.TAG_LONG) || !entry.contains("State", Tag.TAG_INT)) {
                continue;
            }
            int stateIndex = entry.getInt("State");
            if (stateIndex < 0 || stateIndex >= states.length || states[stateIndex] == null) {
                continue;
            }
            CompoundTag data = entry.contains("Data", Tag.TAG_COMPOUND) ? entry.getCompound("Data") : null;
            addBlock(BlockPos.of(entry.getLong("Pos")), states[stateIndex], data);
        }
    }
}
