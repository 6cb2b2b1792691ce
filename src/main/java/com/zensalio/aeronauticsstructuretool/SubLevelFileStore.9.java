package com.zensalio.aeronauticsstructuretool;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.AABB;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SubLevelFileStore {

private static void restoreHoneyGlueAfterLoad(
        ServerLevel level,
        Map<UUID, LoadedSubLevel> loadedSublevels
) {
    // Glue boxes are stored in sublevel-local coordinates. Each one is turned into a world-space
    // AABB through that sublevel's transform.
    for (LoadedSubLevel loaded : loadedSublevels.values()) {
        for (CompoundTag glueTag : loaded.saved().honeyGlueEntries()) {
            Vector3d localMin = readVectorFromList(glueTag, "From");
            Vector3d localMax = readVectorFromList(glueTag, "To");
            // An entry that lacks either corner is skipped rather than stopping the whole restore.
            if (localMin == null || localMax == null) {
                continue;
            }

            // Only the two corners are transformed, so the resulting box stays axis-aligned in
            // world space.
            Vector3d globalMin = loaded.transform().toGlobalPosition(localMin);
            Vector3d globalMax = loaded.transform().toGlobalPosition(localMax);
            Entity glueEntity = createHoneyGlueEntity(
                    level,
                    new AABB(globalMin.x, globalMin.y, globalMin.z, globalMax.x, globalMax.y, globalMax.z)
            );
            // A null entity means the glue class was unavailable or did not produce an Entity. In
            // that case nothing is spawned.
            if (glueEntity != null) {
                level.addFreshEntity(glueEntity);
            }
        }
    }
}

// Honey glue belongs to an optional mod, so its entity is created reflectively.
private static Entity createHoneyGlueEntity(ServerLevel level, AABB bounds) {
    try {
        Class<?> glueType = Class.forName("dev.simulated_team.simulated.content.entities.honey_glue.HoneyGlueEntity");
        Object instance = glueType.getConstructor(Level.class, AABB.class).newInstance(level, bounds);
        // A constructed object that is not an Entity is discarded.
        if (!(instance instanceof Entity entity)) {
            return null;
        }
        return entity;
    } catch (ReflectiveOperationException exception) {
        AeronauticsStructureToolMod.LOGGER.warn("Failed to restore simulated honey glue", exception);
        return null;
    }
}

private static void refreshCreateKineticsAfterLoad(
        ServerLevel level,
        Map<UUID, LoadedSubLevel> loadedSublevels
) {
    List<KineticBlockEntity> kineticBlockEntities = new ArrayList<>();
    for (LoadedSubLevel loaded : loadedSublevels.values()) {
        for (BlockEntity blockEntity : loaded.transform().findBlockEntities(level)) {
            String blockEntityTypeId = String.valueOf(BlockEntityType.getKey(blockEntity.getType()));
            // These block entity types are refreshed for clients even when they are not kinetic.
            if (isAeroUniversalJointBlockEntityId(blockEntityTypeId)
                    || "aeronautics_utility_objects:hydraulic_connection_head".equals(blockEntityTypeId)
                    || "aeronautics_utility_objects:damping_stress_bearing".equals(blockEntityTypeId)) {
                forceBlockEntityClientRefresh(blockEntity);
            }
            if (blockEntity instanceof KineticBlockEntity kineticBlockEntity) {
                kineticBlockEntities.add(kineticBlockEntity);
            }
        }
    }

    // Every kinetic block entity is detached first, in its own pass, so that no attachKinetics
    // call below joins a network still left over from before the load.
    for (KineticBlockEntity kineticBlockEntity : kineticBlockEntities) {
        kineticBlockEntity.removeSource();
        kineticBlockEntity.setNetwork(null);
    }

    // This pass runs only after all kinetic block entities have been detached. A failure on one
    // block entity is logged and skipped, so the rest of the blocks still reattach.
    for (KineticBlockEntity kineticBlockEntity : kineticBlockEntities) {
        try {
            kineticBlockEntity.attachKinetics();
            kineticBlockEntity.setChanged();
        } catch (Exception exception) {
            AeronauticsStructureToolMod.LOGGER.warn(
                    "Failed to refresh Create kinetics for {} at {}",
                    kineticBlockEntity.getType(),
                    kineticBlockEntity.getBlockPos(),
                    exception
            );
        }
    }
}

private static void rebuildCreateBeltsAfterLoad(
        ServerLevel level,
        Map<UUID, LoadedSubLevel> loadedSublevels
) {
    Set<BlockPos> rebuiltSegments = new LinkedHashSet<>();
    for (LoadedSubLevel loaded : loadedSublevels.values()) {
        for (BlockEntity blockEntity : loaded.transform().findBlockEntities(level)) {
            if (!(blockEntity instanceof BeltBlockEntity belt)) {
                continue;
            }

            BlockPos beltPos = belt.getBlockPos();
            // One initBelt call covers the whole chain, so positions already recorded from an
            // earlier chain are skipped. Otherwise each segment would rebuild the same belt again.
            if (rebuiltSegments.contains(beltPos)) {
                continue;
            }

            BeltBlock.initBelt(level, beltPos);
            // The start position and every position returned by getBeltChain are recorded. Later
            // visits to any of them are then skipped.
            rebuiltSegments.add(beltPos);
            rebuiltSegments.addAll(BeltBlock.getBeltChain(level, beltPos));
        }
    }
}

private static DriveByWireBlueprintSummary summarizeDriveByWire(List<SavedSubLevelBlueprint> savedSublevels) {
    DriveByWireBlueprintSummary summary = new DriveByWireBlueprintSummary();
    for (SavedSubLevelBlueprint saved : savedSublevels) {
        summary.include(saved.plotTag());
    }
    return summary;
}

private static void logDriveByWireSupport(
        String phase,
        String blueprintName,
        DriveByWireBlueprintSummary summary
) {
    // Blueprints that contain no DriveByWire blocks produce no log output at all.
    if (!summary.hasAnyDriveByWireBlocks()) {
        return;
    }

    AeronauticsStructureToolMod.LOGGER.info(
            "DriveByWire {} scan for '{}': blocks={}, backupBlocks={}, controllerHubs={}, tweakedControllerHubs={}, backupSnapshots={}",
            phase,
            blueprintName,
            summary.driveByWireBlockCount(),
            summary.backupBlockCount(),
            summary.controllerHubCount(),
            summary.tweakedControllerHubCount(),
            summary.backupSnapshotCount()
    );

    // When backup blocks or synthetic snapshots are present, the method always returns here. The
    // final warning below is reached only when cable-control blocks exist with neither of them.
    if (summary.backupBlockCount() > 0 || summary.syntheticSnapshotCount() > 0) {
        // A backup block with no captured snapshot is fine if synthetic snapshots stand in for it.
        // Only when both counts are zero is a warning logged.
        if (summary.backupSnapshotCount() <= 0) {
            if (summary.syntheticSnapshotCount() > 0) {
                AeronauticsStructureToolMod.LOGGER.info(
                        "DriveByWire {} info for '{}': no backup-block snapshot was needed because the toolgun captured {} synthetic network snapshot(s).",
                        phase,
                        blueprintName,
                        summary.syntheticSnapshotCount()
                );
            } else {
                AeronauticsStructureToolMod.LOGGER.warn(
                        "DriveByWire {} warning for '{}': network backup block is present but no WireNetwork snapshot was found in blueprint block-entity data. This usually means the saved structure had no same-sublevel cable links, or the backup block could not capture them.",
                        phase,
                        blueprintName
                );
            }
        }
        return;
    }

    AeronauticsStructureToolMod.LOGGER.warn(
            "DriveByWire {} warning for '{}': found cable-control blocks but no network snapshot was captured. Cable links will not be restored.",
            phase,
            blueprintName
    );
}

private static void logDriveByWireSnapshotDetails(
        String phase,
        String blueprintName,
        CompoundTag plotTag
) {
    // A plot-level snapshot has no backup block of its own, so it is logged at BlockPos.ZERO.
    if (plotTag.contains("AST_DriveByWireWireNetwork", Tag.TAG_COMPOUND)) {
        logDriveByWireSnapshot(
                phase,
                blueprintName,
                BlockPos.ZERO,
                plotTag.getCompound("AST_DriveByWireWireNetwork")
        );
    }

    forEachPlotBlockEntity(plotTag, blockEntityTag -> {
        if (!"drivebywire:backup_block".equals(blockEntityTag.getString("id"))) {
            return;
        }
        if (!blockEntityTag.contains("WireNetwork", Tag.TAG_COMPOUND)) {
            return;
        }

        logDriveByWireSnapshot(
                phase,
                blueprintName,
                readBlockEntityPos(blockEntityTag),
                blockEntityTag.getCompound("WireNetwork")
        );
    });
}

private static void logDriveByWireSnapshot(
        String phase,
        String blueprintName,
        BlockPos backupBlockPos,
        CompoundTag snapshotTag
) {
    // A null snapshot and an empty snapshot are both reported as empty, without reading any
    // fields.
    if (snapshotTag == null || snapshotTag.isEmpty()) {
        AeronauticsStructureToolMod.LOGGER.info(
                "DriveByWire {} snapshot for '{}' at {} is empty",
                phase,
                blueprintName,
                backupBlockPos
        );
        return;
    }

    ListTag connections = snapshotTag.getList("Connections", Tag.TAG_COMPOUND);
    AeronauticsStructureToolMod.LOGGER.info(
            "DriveByWire {} snapshot for '{}' at {}: version={}, ownerSubLevel={}, placementResolved={}, connections={}, unsupported={}",
            phase,
            blueprintName,
            backupBlockPos,
            snapshotTag.getInt("SnapshotVersion"),
            snapshotTag.hasUUID("OwnerSubLevel") ? snapshotTag.getUUID("OwnerSubLevel") : "<none>",
            snapshotTag.getBoolean("PlacementResolved"),
            connections.size(),
            snapshotTag.getInt("UnsupportedConnections")
    );

    for (int index = 0; index < connections.size(); index++) {
        CompoundTag connectionTag = connections.getCompound(index);
        BlockPos sourcePos = connectionTag.contains("Source", Tag.TAG_LONG)
                ? BlockPos.of(connectionTag.getLong("Source"))
                : null;
        BlockPos sinkPos = connectionTag.contains("Sink", Tag.TAG_LONG)
                ? BlockPos.of(connectionTag.getLong("Sink"))
                : null;
        // The byte is the 3D data value of the face. A missing Direction key is logged as null,
        // not as a default face.
        Direction sinkFace = connectionTag.contains("Direction", Tag.TAG_BYTE)
                ? Direction.from3DDataValue(connectionTag.getByte("Direction"))
                : null;
        String channel = connectionTag.getString("Channel");
        Object sourceOwner = connectionTag.hasUUID("SourceOwnerSubLevel")
                ? connectionTag.getUUID("SourceOwnerSubLevel")
                : "<none>";
        Object sinkOwner = connectionTag.hasUUID("SinkOwnerSubLevel")
                ? connectionTag.getUUID("SinkOwnerSubLevel")
                : "<none>";

        AeronauticsStructureToolMod.LOGGER.info(
                "DriveByWire {} connection[{}] for '{}': source={} sourceOwner={} channel={} sink={} sinkFace={} sinkOwner={}",
                phase,
                index,
                blueprintName,
                sourcePos,
                sourceOwner,
                channel,
                sinkPos,
                sinkFace,
                sinkOwner
        );
    }
}

private static void refreshOffroadWheelMount(BlockEntity blockEntity) {
    tryInvokeNoArg(blockEntity, "onStackChanged");
    forceBlockEntityClientRefresh(blockEntity);
}

private static void refreshCopycatBlockEntity(BlockEntity blockEntity) {
    tryInvokeNoArg(blockEntity, "onLoad");
    forceBlockEntityClientRefresh(blockEntity);
}

private static void forceBlockEntityClientRefresh(BlockEntity blockEntity) {
    try {
        // Any error from the model-data request is swallowed, so the update notifications and the
        // block update below still run.
        blockEntity.requestModelDataUpdate();
    } catch (Throwable ignored) {
    }

    // Each notifyUpdate route is tried in turn: first the Copycats interface, then Create's
    // SmartBlockEntity, then any declared no-arg notifyUpdate. A route counts as done only if it
    // returned Boolean TRUE.
    Object copycatInvoked = invokeInterfaceNoArg(
            blockEntity,
            "com.copycatsplus.copycats.foundation.copycat.ICopycatBlockEntity",
            "notifyUpdate"
    );
    if (!(copycatInvoked instanceof Boolean invoked) || !invoked) {
        Object createInvoked = invokeInterfaceNoArg(
                blockEntity,
                "com.simibubi.create.foundation.blockEntity.SmartBlockEntity",
                "notifyUpdate"
        );
        if (!(createInvoked instanceof Boolean invokedCreate) || !invokedCreate) {
            tryInvokeNoArg(blockEntity, "notifyUpdate");
        }
    }

    // The block is marked changed and a block update is sent even if no notifyUpdate route ran.
    // Flag 3 is used for the update, and it is skipped when the block entity has no level.
    blockEntity.setChanged();
    if (blockEntity.getLevel() != null) {
        blockEntity.getLevel().sendBlockUpdated(
                blockEntity.getBlockPos(),
                blockEntity.getBlockState(),
                blockEntity.getBlockState(),
                3
        );
    }
}

private static Object invokeInterfaceNoArg(Object target, String className, String methodName) {
    try {
        Class<?> holderType = Class.forName(className);
        // Boolean.FALSE also covers the case of a target that does not implement the interface. A
        // missing mod class or method likewise yields FALSE, so callers can fall back to the next
        // route.
        if (!holderType.isInstance(target)) {
            return Boolean.FALSE;
        }
        Method method = holderType.getMethod(methodName);
        return method.invoke(target);
    } catch (ReflectiveOperationException | LinkageError ignored) {
        return Boolean.FALSE;
    }
}

private static void tryInvokeNoArg(Object target, String methodName) {
    try {
        // The method is looked up by name and arity only, through superclasses, and even private
        // methods are accepted. If no such method exists, nothing happens.
        Method method = findMethod(target.getClass(), methodName, 0);
        if (method != null) {
            method.invoke(target);
        }
    } catch (ReflectiveOperationException ignored) {
    }
}

private static void refreshRopeAttachmentsAfterAlignment(
        ServerLevel level,
        Map<UUID, LoadedSubLevel> loadedSublevels
) {
    // Both maps are keyed by rope UUID. If two holders report the same rope, the later one wins.
    Map<UUID, RopeHolderRef> ownerRefs = new LinkedHashMap<>();
    Map<UUID, RopeHolderRef> attachedRefs = new LinkedHashMap<>();

    for (LoadedSubLevel loaded : loadedSublevels.values()) {
        UUID subLevelId = loaded.subLevel().getUniqueId();
        for (BlockEntity blockEntity : loaded.transform().findBlockEntities(level)) {
            if (!(blockEntity instanceof SmartBlockEntity smartBlockEntity)) {
                continue;
            }

            Object behavior = getRopeHolderBehavior(smartBlockEntity);
            if (behavior == null || !invokeBoolean(behavior, "isAttached")) {
                continue;
            }

            // A holder either owns a strand or is attached to one. Ownership is checked first, so
            // an owning holder is never recorded as an attached end.
            if (ropeHolderOwnsRope(behavior)) {
                Object strand = getOwnedRopeStrand(behavior);
                if (strand != null) {
                    UUID ropeId = getRopeUuid(strand);
                    if (ropeId != null) {
                        ownerRefs.put(ropeId, new RopeHolderRef(subLevelId, smartBlockEntity.getBlockPos(), behavior, smartBlockEntity));
                    }
                }
            } else {
                Object strand = getAttachedRopeStrand(behavior);
                if (strand != null) {
                    UUID ropeId = getRopeUuid(strand);
                    if (ropeId != null) {
                        attachedRefs.put(ropeId, new RopeHolderRef(subLevelId, smartBlockEntity.getBlockPos(), behavior, smartBlockEntity));
                    }
                }
            }
        }
    }

    // Only ropes with an owner are rebuilt. An attached end whose owner was not found in any
    // loaded sublevel is left untouched.
    for (Map.Entry<UUID, RopeHolderRef> entry : ownerRefs.entrySet()) {
        UUID ropeId = entry.getKey();
        RopeHolderRef owner = entry.getValue();
        RopeHolderRef attached = attachedRefs.get(ropeId);
        // The strand is read again from the owner's behavior rather than reused from the
        // collection pass.
        Object ownedStrand = getOwnedRopeStrand(owner.behavior());
        if (ownedStrand == null) {
            continue;
        }

        // START always points at the owning holder, and END at the matching attached holder when
        // one exists. Both take the new sublevel ids and block positions.
        updateRopeAttachment(ownedStrand, level, "START", owner.subLevelId(), owner.blockPos());
        if (attached != null) {
            updateRopeAttachment(ownedStrand, level, "END", attached.subLevelId(), attached.blockPos());
            notifyBlockEntityUpdate(attached.blockEntity());
        }
        notifyBlockEntityUpdate(owner.blockEntity());
    }
}

private static Object getRopeHolderBehavior(SmartBlockEntity smartBlockEntity) {
    try {
        Class<?> behaviorType = Class.forName("dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior");
        // TYPE is a static field, so it is read with a null receiver. It is passed as the single
        // argument to getBehaviour.
        Object behaviorTypeToken = behaviorType.getField("TYPE").get(null);
        Method getBehaviour = findMethod(smartBlockEntity.getClass(), "getBehaviour", 1);
        if (getBehaviour == null) {
            return null;
        }
        return getBehaviour.invoke(smartBlockEntity, behaviorTypeToken);
    } catch (ReflectiveOperationException | LinkageError ignored) {
        return null;
    }
}

private static boolean ropeHolderOwnsRope(Object behavior) {
    return invokeBoolean(behavior, "ownsRope");
}

private static Object getOwnedRopeStrand(Object behavior) {
    return invokeObject(behavior, "getOwnedStrand");
}

private static Object getAttachedRopeStrand(Object behavior) {
    return invokeObject(behavior, "getAttachedStrand");
}

private static UUID getRopeUuid(Object strand) {
    Object uuid = invokeObject(strand, "getUUID");
    return uuid instanceof UUID value ? value : null;
}

private static void updateRopeAttachment(
        Object strand,
        ServerLevel level,
        String attachmentPointName,
        UUID subLevelId,
        BlockPos blockPos
) {
    try {
        Class<?> attachmentPointType = Class.forName("dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint");
        Class<?> attachmentType = Class.forName("dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment");
        Object attachmentPoint = Enum.valueOf(attachmentPointType.asSubclass(Enum.class), attachmentPointName);
        Object attachment = attachmentType.getConstructor(attachmentPointType, UUID.class, BlockPos.class)
                .newInstance(attachmentPoint, subLevelId, blockPos);
        Method addAttachment = strand.getClass().getMethod("addAttachment", ServerLevel.class, attachmentPointType, attachmentType);
        addAttachment.invoke(strand, level, attachmentPoint, attachment);
    } catch (ReflectiveOperationException | LinkageError exception) {
        AeronauticsStructureToolMod.LOGGER.warn("Failed to update rope attachment {}", attachmentPointName, exception);
    }
}

private static void notifyBlockEntityUpdate(SmartBlockEntity blockEntity) {
    try {
        // If notifyUpdate is missing or cannot be called, the block entity falls back to
        // setChanged.
        Method notifyUpdate = findMethod(blockEntity.getClass(), "notifyUpdate", 0);
        if (notifyUpdate != null) {
            notifyUpdate.invoke(blockEntity);
        } else {
            blockEntity.setChanged();
        }
    } catch (ReflectiveOperationException ignored) {
        blockEntity.setChanged();
    }
}

private static Object invokeObject(Object target, String methodName) {
    try {
        Method method = findMethod(target.getClass(), methodName, 0);
        return method != null ? method.invoke(target) : null;
    } catch (ReflectiveOperationException ignored) {
        return null;
    }
}

private static Object invokeObject(Object target, String methodName, Object... args) {
    try {
        Class<?>[] parameterTypes = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // Runtime classes of the arguments drive the lookup. A null argument throws
            // NullPointerException, which is caught here and yields null.
            parameterTypes[i] = args[i].getClass();
        }
        Method method = findCompatibleMethod(target.getClass(), methodName, parameterTypes);
        return method != null ? method.invoke(target, args) : null;
    } catch (ReflectiveOperationException | NullPointerException ignored) {
        return null;
    }
}

private static boolean invokeBoolean(Object target, String methodName) {
    Object result = invokeObject(target, methodName);
    return result instanceof Boolean value && value;
}

/**
 * This returns the first declared method that matches the name and parameter count, searching from
 * the most specific class upward. Overloads with the same arity are not told apart.
 */
private static Method findMethod(Class<?> type, String name, int parameterCount) {
    for (Class<?> current = type; current != null; current = current.getSuperclass()) {
        for (Method method : current.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                method.setAccessible(true);
                return method;
            }
        }
    }
    return null;
}

private static Method findCompatibleMethod(Class<?> type, String name, Class<?>... parameterTypes) {
    for (Class<?> current = type; current != null; current = current.getSuperclass()) {
        for (Method method : current.getDeclaredMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            Class<?>[] candidateParameterTypes = method.getParameterTypes();
            if (candidateParameterTypes.length != parameterTypes.length) {
                continue;
            }
            boolean compatible = true;
            for (int i = 0; i < candidateParameterTypes.length; i++) {
                // A parameter is compatible when the argument's class can be assigned to it.
                // Primitive parameters therefore never match boxed arguments.
                if (!candidateParameterTypes[i].isAssignableFrom(parameterTypes[i])) {
                    compatible = false;
                    break;
                }
            }
            if (compatible) {
                method.setAccessible(true);
                return method;
            }
        }
    }
    return null;
}

private static int remapPlotBlockEntityPositionsForLoad(CompoundTag plotTag, LoadedSubLevel loaded) {
    CompoundTag chunks = plotTag.getCompound("chunks");
    int remapped = 0;

    for (String key : chunks.getAllKeys()) {
        CompoundTag chunkTag = chunks.getCompound(key);
        ListTag blockEntities = chunkTag.getList("block_entities", Tag.TAG_COMPOUND);
        // Chunk keys are packed ChunkPos longs written as decimal strings. A key that is not a
        // number throws NumberFormatException.
        long chunkKey = Long.parseLong(key);
        ChunkPos sourcePlotChunkPos = new ChunkPos(chunkKey);
        ChunkPos targetPlotChunkPos = loaded.subLevel().getPlot().toGlobal(sourcePlotChunkPos);

        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag blockEntityTag = blockEntities.getCompound(i);
            // Only the position within the chunk is kept, and floorMod keeps it in 0..15 for
            // negative coordinates as well. For example, x = -17 gives local 15, which then lands
            // at the target chunk's min X + 15.
            int localX = Math.floorMod(blockEntityTag.getInt("x"), 16);
            int localZ = Math.floorMod(blockEntityTag.getInt("z"), 16);
            // Only x and z are moved to the target plot chunk. y is left unchanged.
            blockEntityTag.putInt("x", targetPlotChunkPos.getMinBlockX() + localX);
            blockEntityTag.putInt("z", targetPlotChunkPos.getMinBlockZ() + localZ);
            remapped++;
        }
    }

    // The return value counts block entity tags rewritten across all chunks. It is 0 when the plot
    // has no chunks.
    return remapped;
}

static BlockPos toLoadedGlobalBlockPos(LoadedSubLevel loaded, BlockPos localPos) {
    return loaded.transform().toGlobalBlockPos(localPos);
}

private static double computeSavedPlotAnchorY(SavedSubLevelBlueprint saved) {
    Vector3d plotAnchor = computePlotAnchorFromTag(saved.plotTag(), saved.sourceMinBuildHeight());
    // When no anchor can be computed from the plot, 128.5 is used as the anchor height.
    return plotAnchor != null ? plotAnchor.y : 128.5D;
}

private static CompoundTag writeVector(Vector3d vector) {
    CompoundTag tag = new CompoundTag();
    tag.putDouble("x", vector.x);
    tag.putDouble("y", vector.y);
    tag.putDouble("z", vector.z);
    return tag;
}

record SavedSubLevelBlueprint(
        UUID blueprintId,
        UUID originalId,
        String name,
        CompoundTag plotTag,
        List<RuntimeContraptionBlueprint> runtimeContraptions,
        Vector3d relativePosition,
        Vector3d relativeRotationData,
        Quaterniond relativeOrientation,
        boolean collisionDisabled,
        int sourceMinBuildHeight,
        Vector3d localAnchor,
        List<CompoundTag> superGlueEntries,
        List<CompoundTag> honeyGlueEntries
) {
}

record LoadedSubLevel(
        SavedSubLevelBlueprint saved,
        ServerSubLevel subLevel,
        PlotBlockTransform transform,
        Vector3d placementAnchor
) {
}

private record RopeHolderRef(
        UUID subLevelId,
        BlockPos blockPos,
        Object behavior,
        SmartBlockEntity blockEntity
) {
}
}
