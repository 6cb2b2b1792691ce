// Stand-in for Create's SuperGlueEntity: an entity whose bounding box is the glued region; the box moves with the entity.
package com.simibubi.create.content.contraptions.glue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class SuperGlueEntity extends Entity {
    public static final EntityType<SuperGlueEntity> TYPE = BuiltInRegistries.ENTITY_TYPE.register(
            ResourceLocation.fromNamespaceAndPath("create", "super_glue"),
            new EntityType<>(SuperGlueEntity::new, 0.0F, 0.0F));

    private AABB box;

    /** An entity of an empty box at the origin, as the entity type creates it. */
    public SuperGlueEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.box = new AABB(0, 0, 0, 0, 0, 0);
    }

    /** Glue over the box; the entity stands at the centre of the box's bottom face. */
    public SuperGlueEntity(Level level, AABB box) {
        super(TYPE, level);
        this.box = box;
        super.setPos((box.minX + box.maxX) / 2.0D, box.minY, (box.minZ + box.maxZ) / 2.0D);
    }

    /** Moves the entity and its glued box by the same offset. */
    @Override
    public void setPos(double x, double y, double z) {
        double dx = x - getX();
        double dy = y - getY();
        double dz = z - getZ();
        super.setPos(x, y, z);
        box = new AABB(box.minX + dx, box.minY + dy, box.minZ + dz, box.maxX + dx, box.maxY + dy, box.maxZ + dz);
    }

    @Override
    public AABB getBoundingBox() {
        return box;
    }

    /** Writes the box as From [minX, minY, minZ] and To [maxX, maxY, maxZ] double lists. */
    public static void writeBoundingBox(CompoundTag tag, AABB box) {
        tag.put("From", doubles(box.minX, box.minY, box.minZ));
        tag.put("To", doubles(box.maxX, box.maxY, box.maxZ));
    }

    /** Reads the box writeBoundingBox wrote; a missing corner or coordinate reads as 0. */
    public static AABB readBoundingBox(CompoundTag tag) {
        ListTag from = tag.getList("From", Tag.TAG_DOUBLE);
        ListTag to = tag.getList("To", Tag.TAG_DOUBLE);
        return new AABB(from.getDouble(0), from.getDouble(1), from.getDouble(2), to.getDouble(0), to.getDouble(1), to.getDouble(2));
    }

    private static ListTag doubles(double x, double y, double z) {
        ListTag list = new ListTag();
        list.add(DoubleTag.valueOf(x));
        list.add(DoubleTag.valueOf(y));
        list.add(DoubleTag.valueOf(z));
        return list;
    }
}
