// Stand-in for Create's KineticBlockEntity: a rotating block that takes speed and network from a neighbour or generates it.
package com.simibubi.create.content.kinetics.base;

import java.util.ArrayDeque;
import java.util.Deque;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Kinetic model of the stand-in: every kinetic block entity is connected to the kinetic block
 * entities on its six sides. A generator (getGeneratedSpeed() != 0) owns a network whose id is its
 * packed position; every other member records the neighbour it got its speed from as its source
 * and copies that neighbour's network id and speed. Saved as Speed (float), Source (int array,
 * only when set) and Network (long, only when set).
 */
public class KineticBlockEntity extends SmartBlockEntity {
    /**
     * No stress or capacity is tracked in this stub, so a network here never overstresses as it
     * can in Create.
     */
    protected BlockPos source;
    protected Long network;
    protected float speed;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The speed this block produces by itself; 0 for blocks that only pass rotation on. */
    public float getGeneratedSpeed() {
        return 0.0F;
    }

    public boolean hasNetwork() {
        return network != null;
    }

    /** Forgets where the rotation came from; speed falls back to what this block generates itself. */
    public void removeSource() {
        source = null;
        speed = getGeneratedSpeed();
        setChanged();
    }

    public void setNetwork(Long network) {
        this.network = network;
        setChanged();
    }

    /**
     * Joins this block to the kinetics around it. A generator starts its own network; any other block
     * without a network takes the first networked neighbour (in Direction order) that is not driven
     * by it as its source. If this block then has a network, it is passed on to every connected
     * kinetic block that has none, so the result does not depend on the order blocks attach in.
     */
    public void attachKinetics() {
        if (level == null) {
            return;
        }
        float generated = getGeneratedSpeed();
        if (generated != 0.0F) {
            source = null;
            network = worldPosition.asLong();
            speed = generated;
            setChanged();
        } else if (network == null) {
            for (Direction direction : Direction.values()) {
                if (level.getBlockEntity(worldPosition.relative(direction)) instanceof KineticBlockEntity neighbour
                        && neighbour.hasNetwork()
                        && !worldPosition.equals(neighbour.source)) {
                    source = neighbour.worldPosition;
                    network = neighbour.network;
                    speed = neighbour.speed;
                    setChanged();
                    break;
                }
            }
        }
        if (network == null) {
            return;
        }

        Deque<KineticBlockEntity> queue = new ArrayDeque<>();
        queue.add(this);
        while (!queue.isEmpty()) {
            KineticBlockEntity current = queue.poll();
            for (Direction direction : Direction.values()) {
                if (level.getBlockEntity(current.worldPosition.relative(direction)) instanceof KineticBlockEntity neighbour
                        && !neighbour.hasNetwork()
                        && neighbour.getGeneratedSpeed() == 0.0F) {
                    neighbour.source = current.worldPosition;
                    neighbour.network = current.network;
                    // Speed is copied unchanged to any kinetic neighbour on any side, unlike
                    // Create, which links only parts whose shafts or gears meet and can scale or
                    // reverse speed between them.
                    neighbour.speed = current.speed;
                    neighbour.setChanged();
                    queue.add(neighbour);
                }
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putFloat("Speed", speed);
        tag.remove("Source");
        tag.remove("Network");
        if (source != null) {
            tag.put("Source", NbtUtils.writeBlockPos(source));
        }
        if (network != null) {
            tag.putLong("Network", network);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        speed = tag.getFloat("Speed");
        source = NbtUtils.readBlockPos(tag, "Source").orElse(null);
        network = tag.contains("Network", Tag.TAG_LONG) ? tag.getLong("Network") : null;
    }
}
