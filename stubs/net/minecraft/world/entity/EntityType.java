// Stand-in for Minecraft's EntityType: one kind of entity and its size.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<Entity> PLAYER = BuiltInRegistries.ENTITY_TYPE.register(
            ResourceLocation.fromNamespaceAndPath("minecraft", "player"), new EntityType<>(null, 0.6F, 1.8F));

    private final float width;
    private final float height;

    /**
     * The factory is ignored here; Minecraft's EntityType keeps it to build entities in create.
     */
    public EntityType(EntityFactory<T> factory, float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
