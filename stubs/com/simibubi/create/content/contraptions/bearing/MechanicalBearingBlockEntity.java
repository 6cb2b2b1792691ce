// Stand-in for Create's MechanicalBearingBlockEntity: a kinetic controller that holds and turns one controlled contraption entity.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.IControlContraption;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Saved as the kinetic data plus Running (boolean) and Angle (float); the moved entity itself is not saved. */
public class MechanicalBearingBlockEntity extends KineticBlockEntity implements IControlContraption {
    public static final BlockEntityType<MechanicalBearingBlockEntity> TYPE = BuiltInRegistries.BLOCK_ENTITY_TYPE.register(
            ResourceLocation.fromNamespaceAndPath("create", "mechanical_bearing"),
            new BlockEntityType<>(MechanicalBearingBlockEntity::new));

    protected ControlledContraptionEntity movedContraption;
    protected boolean running;
    protected float angle;

    public MechanicalBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The contraption entity this bearing turns, or null when it has none. */
    public ControlledContraptionEntity getMovedContraption() {
        return movedContraption;
    }

    /** Takes over the entity: the bearing runs and adopts the entity's current angle. */
    @Override
    public void attach(ControlledContraptionEntity contraption) {
        // Create accepts only a bearing contraption and moves it in front of the bearing; this
        // stub takes any entity or null and copies its angle.
        this.movedContraption = contraption;
        this.running = contraption != null;
        if (contraption != null) {
            this.angle = contraption.getAngle(1.0F);
        }
        setChanged();
    }

    @Override
    public BlockPos getBlockPosition() {
        return worldPosition;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("Running", running);
        tag.putFloat("Angle", angle);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        running = tag.getBoolean("Running");
        angle = tag.getFloat("Angle");
    }
}
