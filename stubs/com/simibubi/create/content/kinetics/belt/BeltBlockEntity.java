// Stand-in for Create's BeltBlockEntity: one belt segment that knows its chain's controller (first segment), its index and the chain length.
package com.simibubi.create.content.kinetics.belt;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Saved as the kinetic data plus Controller (int array, only when set), Index (int) and Length (int). */
public class BeltBlockEntity extends KineticBlockEntity {
    public static final BlockEntityType<BeltBlockEntity> TYPE = BuiltInRegistries.BLOCK_ENTITY_TYPE.register(
            ResourceLocation.fromNamespaceAndPath("create", "belt"),
            new BlockEntityType<>(BeltBlockEntity::new));

    protected BlockPos controller;
    protected int index;
    protected int beltLength;

    public BeltBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    void setChainPosition(BlockPos controller, int index, int beltLength) {
        this.controller = controller;
        this.index = index;
        this.beltLength = beltLength;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.remove("Controller");
        if (controller != null) {
            tag.put("Controller", NbtUtils.writeBlockPos(controller));
        }
        tag.putInt("Index", index);
        tag.putInt("Length", beltLength);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        controller = NbtUtils.readBlockPos(tag, "Controller").orElse(null);
        index = tag.getInt("Index");
        beltLength = tag.getInt("Length");
    }
}
