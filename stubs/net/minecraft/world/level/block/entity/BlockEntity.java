// Stand-in for Minecraft's BlockEntity: data kept at one block position, saved to and loaded from NBT.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    private CompoundTag extraData = new CompoundTag();

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos;
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState blockState) {
        this.blockState = blockState;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** The stand-in saves every block entity whenever its level is saved, so nothing needs marking. */
    public void setChanged() {
    }

    /** Client-side model refresh; the stand-in has no models to refresh. */
    public void requestModelDataUpdate() {
    }

    /** Saves everything this block entity holds plus its id and position. */
    public CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = extraData.copy();
        saveAdditional(tag, registries);
        tag.putString("id", String.valueOf(BlockEntityType.getKey(type)));
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    /** Reads this block entity's data; keys a subclass does not know are kept and written back. */
    public void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        extraData = tag.copy();
        for (String key : new String[]{"id", "x", "y", "z"}) {
            extraData.remove(key);
        }
        loadAdditional(tag, registries);
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    /** Creates the block entity that a saved tag names, or null when its id is unknown. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ResourceLocation.parse(tag.getString("id")));
        if (type == null) {
            return null;
        }
        BlockEntity blockEntity = type.create(pos, state);
        // A failing load throws out of here, whereas Minecraft's loadStatic logs the error and
        // returns null.
        blockEntity.loadWithComponents(tag, registries);
        return blockEntity;
    }
}
