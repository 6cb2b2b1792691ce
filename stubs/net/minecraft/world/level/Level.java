// Stand-in for Minecraft's Level: block states and block entities kept by chunk, entities, and game time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class Level {
    public static final ResourceKey<Registry<Level>> DIMENSION_REGISTRY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "dimension"));
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));

    private static final int MIN_BUILD_HEIGHT = -64;
    private static final int SECTIONS_COUNT = 24;

    private final ResourceKey<Level> dimension;
    public final boolean isClientSide;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILTIN;
    }

    public int getMinBuildHeight() {
        // Fixed at the overworld's value for every dimension, unlike Minecraft, which reads it
        // from the dimension type.
        return MIN_BUILD_HEIGHT;
    }

    public int getSectionsCount() {
        return SECTIONS_COUNT;
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        // Any lookup creates and keeps an empty chunk, unlike Minecraft, which loads or generates
        // chunks and can unload them.
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), key -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Every chunk looked up so far, including ones that hold nothing. */
    public List<LevelChunk> getLoadedChunks() {
        return new ArrayList<>(chunks.values());
    }

    public BlockState getBlockState(BlockPos pos) {
        return getChunkAt(pos).getBlockState(pos);
    }

    /**
     * Places a state. A block entity of a different block is removed, and a block that has a block
     * entity gets a new one when none of its type stands there.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Unlike Minecraft, which returns false outside the build height and uses the flags for
        // neighbour and client updates, this stub ignores both.
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state);
        BlockEntity existing = chunk.getBlockEntities().get(pos);
        Block block = state.getBlock();
        if (existing != null && (old == null || old.getBlock() != block)) {
            removeBlockEntity(pos);
            existing = null;
        }
        BlockEntityType<?> type = block.getBlockEntityType();
        if (type != null && existing == null) {
            setBlockEntity(type.create(pos, state));
        } else if (existing != null) {
            existing.setBlockState(state);
        }
        return old == null || !old.equals(state);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return getChunkAt(pos).getBlockEntities().get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        getChunkAt(blockEntity.getBlockPos()).getBlockEntities().put(blockEntity.getBlockPos(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = getChunkAt(pos).getBlockEntities().remove(pos);
        if (removed != null) {
            removed.setLevel(null);
        }
    }

    /** The stand-in has no clients to notify, so a block update changes nothing further. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public boolean addFreshEntity(Entity entity) {
        // Always true; an entity with the same UUID is replaced, where Minecraft refuses it and
        // returns false.
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getUUID(), entity);
    }

    public LevelEntityGetter getEntities() {
        return new LevelEntityGetter(entities);
    }

    /** The entities of this level. */
    public static final class LevelEntityGetter {
        private final Map<UUID, Entity> entities;

        LevelEntityGetter(Map<UUID, Entity> entities) {
            this.entities = entities;
        }

        public Iterable<Entity> getAll() {
            return List.copyOf(entities.values());
        }

        public Entity get(UUID id) {
            return entities.get(id);
        }
    }
}
