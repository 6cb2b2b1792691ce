/*
 * Records contraptions that are attached to controllers inside a plot, so they can be saved and
 * their entities rebuilt on those controllers after loading. capture makes one record per
 * controller for each bearing block entity with a live moved contraption and each entity of the
 * optional pitch class. Each record stores the controller position local to the saved plot.
 * writeList and readList carry the records through an NBT list, and restore maps the stored
 * position into the loaded level and picks a rebuild path by kind. Optional mod types are named by
 * string, loaded once and cached in static fields, so every check simply fails when those classes
 * are absent.
 */
package com.zensalio.aeronauticsstructuretool;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * kind selects the restore path. controllerLocalPos is relative to the saved plot, not the world.
 * entityClassName is the runtime class name used to pick a factory. angle applies only to
 * bearings, while yaw, pitch and initialOrientation (a serialized Direction name or blank) apply
 * only to the pitch kind.
 */
public record RuntimeContraptionBlueprint(
    String kind,
    BlockPos controllerLocalPos,
    CompoundTag contraptionTag,
    String entityClassName,
    float angle,
    float yaw,
    float pitch,
    String initialOrientation
) {
    /**
     * Optional types are referenced only as strings and resolved through Class.forName, so this
     * class still loads and runs when the mods that define them are absent.
     */
    private static final String CBC_PITCH_ENTITY_CLASS =
        "rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity";
    private static final String CBC_MOUNTED_CONTRAPTION_CLASS =
        "rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption";
    private static final String CBC_FIXED_MOUNT_BE_CLASS =
        "rbasamoyai.createbigcannons.cannon_control.fixed_cannon_mount.FixedCannonMountBlockEntity";
    private static final String CBC_CANNON_MOUNT_BE_CLASS =
        "rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity";
    private static final String AERO_PROPELLER_ENTITY_CLASS =
        "dev.eriksonn.aeronautics.content.blocks.propeller.bearing.contraption.PropellerBearingContraptionEntity";
    private static final String AERO_PROPELLER_BEARING_BE_CLASS =
        "dev.eriksonn.aeronautics.content.blocks.propeller.bearing.propeller_bearing.PropellerBearingBlockEntity";
    private static final String OFFROAD_BOREHEAD_ENTITY_CLASS = "dev.ryanhcode.offroad.content.entities.BoreheadContraptionEntity";
    private static final String OFFROAD_BOREHEAD_BEARING_BE_CLASS = "dev.ryanhcode.offroad.content.blocks.borehead_bearing.BoreheadBearingBlockEntity";
    /**
     * Keys for toTag and fromTag; the entity class, angle, yaw, pitch and orientation keys may be
     * absent, and they then read back as "" or 0.
     */
    private static final String TAG_KIND = "kind";
    private static final String TAG_CONTROLLER = "controller";
    private static final String TAG_CONTRAPTION = "contraption";
    private static final String TAG_ENTITY_CLASS = "entity_class";
    private static final String TAG_ANGLE = "angle";
    private static final String TAG_YAW = "yaw";
    private static final String TAG_PITCH = "pitch";
    private static final String TAG_INITIAL_ORIENTATION = "initial_orientation";
    /**
     * The only kinds restore acts on; a record with any other kind is reported as restored without
     * doing anything.
     */
    private static final String KIND_CREATE_CONTROLLED = "create_controlled";
    private static final String KIND_CBC_PITCH = "cbc_pitch";
    /**
     * Saved entity id that fromSavedEntityTag accepts; tags with any other id yield no record.
     */
    private static final String CREATE_CONTROLLED_ENTITY_ID = "create:stationary_contraption";

    /**
     * Lazily filled caches; a field stays null until its group is first resolved, and it stays
     * null for good if its class was not found.
     */
    private static Class<?> cbcPitchEntityClass;
    private static Class<?> cbcMountedContraptionClass;
    private static Class<?> cbcFixedMountBeClass;
    private static Class<?> cbcCannonMountBeClass;
    private static Class<?> aeroPropellerEntityClass;
    private static Class<?> aeroPropellerBearingBeClass;
    private static Class<?> offroadBoreheadEntityClass;
    private static Class<?> offroadBoreheadBearingBeClass;
    /**
     * The lookup flags make each group of classes load at most once; the logged flags limit each
     * group to a single missing-class message.
     */
    private static boolean cbcLookupAttempted;
    private static boolean cbcMissingLogged;
    private static boolean aeroLookupAttempted;
    private static boolean aeroMissingLogged;

    /**
     * Serializes in list order, so readList returns the records in the same order.
     */
    static ListTag writeList(List<RuntimeContraptionBlueprint> blueprints) {
        ListTag list = new ListTag();
        for (RuntimeContraptionBlueprint blueprint : blueprints) {
            list.add(blueprint.toTag());
        }
        return list;
    }

    /**
     * A missing key gives an empty list; getList with TAG_COMPOUND gives an empty list when the
     * stored list holds another tag type.
     */
    static List<RuntimeContraptionBlueprint> readList(CompoundTag root, String key) {
        List<RuntimeContraptionBlueprint> blueprints = new ArrayList<>();
        if (!root.contains(key)) {
            return blueprints;
        }

        ListTag list = root.getList(key, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            blueprints.add(fromTag(list.getCompound(i)));
        }
        return blueprints;
    }

    /**
     * The first pass covers bearings and the second covers pitch entities. Because the
     * deduplication key includes the kind, a bearing and a pitch entity at the same controller
     * both survive. Two live entities claiming one controller keep only the first one found, since
     * putIfAbsent never replaces an entry.
     */
    static List<RuntimeContraptionBlueprint> capture(ServerLevel level, SubLevelFileStore.PlotBlockTransform transform) {
        // Keyed by kind and controller position so each controller is captured only once
        Map<String, RuntimeContraptionBlueprint> dedupedBlueprints = new LinkedHashMap<>();

        for (BlockEntity blockEntity : transform.findBlockEntities(level)) {
            if (blockEntity instanceof MechanicalBearingBlockEntity bearing) {
                ControlledContraptionEntity moved = bearing.getMovedContraption();
                if (moved != null && moved.isAlive()) {
                    BlockPos controllerLocalPos = transform.toSavedLocalBlockPos(blockEntity.getBlockPos());
                    // getAngle(1.0F) takes the angle at full partial tick, that is the current
                    // angle. Yaw, pitch and orientation are left neutral because only the pitch
                    // kind reads them.
                    RuntimeContraptionBlueprint controlledBlueprint = new RuntimeContraptionBlueprint(
                        KIND_CREATE_CONTROLLED,
                        controllerLocalPos,
                        moved.getContraption().writeNBT(level.registryAccess(), false),
                        moved.getClass().getName(),
                        moved.getAngle(1.0F),
                        0.0F,
                        0.0F,
                        ""
                    );
                    dedupedBlueprints.putIfAbsent(
                        deduplicationKey(controlledBlueprint.kind(), controllerLocalPos),
                        controlledBlueprint
                    );
                }
            }
        }

        // Pitch entities are found as entities, not as block entities, so their controller comes
        // from a reflected controllerPos field.
        for (Entity entity : transform.findEntities(level)) {
            if (!isCbcPitchEntity(entity)) {
                continue;
            }

            BlockPos controllerPos = getControllerPos(entity);
            // Skips entities with no readable controller, or whose controller lies outside the
            // plot, since their local position could not be restored inside it.
            if (controllerPos == null || !transform.containsPlotAbsolute(controllerPos)) {
                continue;
            }

            BlockPos controllerLocalPos = transform.toSavedLocalBlockPos(controllerPos);
            RuntimeContraptionBlueprint cbcBlueprint = captureCbcPitch(level, entity, controllerLocalPos);
            if (cbcBlueprint != null) {
                dedupedBlueprints.putIfAbsent(
                    deduplicationKey(cbcBlueprint.kind(), controllerLocalPos),
                    cbcBlueprint
                );
            }
        }

        // LinkedHashMap keeps insertion order, so bearing records come before pitch records.
        return new ArrayList<>(dedupedBlueprints.values());
    }

    /**
     * Builds a bearing record from an already saved entity tag. It returns null when the tag is
     * null or empty, has another id, lacks a Contraption compound or lacks a controller offset.
     * ControllerRelative is preferred, with Controller as the fallback. The entity class name is
     * left blank, so restore skips the generic factory and relies on the bearing type or Create's
     * default.
     */
    static RuntimeContraptionBlueprint fromSavedEntityTag(CompoundTag entityTag, Vector3d localEntityPos) {
        if (entityTag == null || entityTag.isEmpty()) {
            return null;
        }

        String entityId = entityTag.getString("id");
        if (!CREATE_CONTROLLED_ENTITY_ID.equals(entityId)) {
            return null;
        }

        if (!entityTag.contains("Contraption", Tag.TAG_COMPOUND)) {
            return null;
        }

        CompoundTag controllerRelativeTag = entityTag.contains("ControllerRelative", Tag.TAG_COMPOUND)
            ? entityTag.getCompound("ControllerRelative")
            : entityTag.contains("Controller", Tag.TAG_COMPOUND)
                ? entityTag.getCompound("Controller")
                : null;

        if (controllerRelativeTag == null || controllerRelativeTag.isEmpty()) {
            return null;
        }

        // BlockPos.containing floors each axis: an entity at (10.5, 64.0, -3.2) gives block (10,
        // 64, -4).
        BlockPos entityBlockPos = BlockPos.containing(localEntityPos.x, localEntityPos.y, localEntityPos.z);
        // All three of X, Y and Z must be int tags. With relative (0, -1, 0) and the block above,
        // the controller becomes (10, 63, -4).
        BlockPos relative = controllerRelativeTag.contains("X", Tag.TAG_INT)
            && controllerRelativeTag.contains("Y", Tag.TAG_INT)
            && controllerRelativeTag.contains("Z", Tag.TAG_INT)
            ? new BlockPos(
                controllerRelativeTag.getInt("X"),
                controllerRelativeTag.getInt("Y"),
                controllerRelativeTag.getInt("Z")
            )
            : null;
        if (relative == null) {
            return null;
        }

        // Copies the contraption compound so the record does not share the caller's tag.
        return new RuntimeContraptionBlueprint(
            KIND_CREATE_CONTROLLED,
            entityBlockPos.offset(relative),
            entityTag.getCompound("Contraption").copy(),
            "",
            entityTag.getFloat("Angle"),
            0.0F,
            0.0F,
            ""
        );
    }

    /**
     * Returns false only when the controller position has no block entity. Any other outcome
     * returns true, including a skipped, logged or unknown-kind restore.
     */
    boolean restore(ServerLevel level, SubLevelFileStore.LoadedSubLevel loaded) {
        // Maps the plot-local controller position to its global position in the loaded plot.
        BlockPos controllerPos = SubLevelFileStore.toLoadedGlobalBlockPos(loaded, controllerLocalPos);
        BlockEntity blockEntity = level.getBlockEntity(controllerPos);
        if (blockEntity == null) {
            return false;
        }

        return switch (kind) {
            case KIND_CREATE_CONTROLLED -> restoreControlled(level, controllerPos, blockEntity);
            case KIND_CBC_PITCH -> restorePitch(level, controllerPos, blockEntity);
            default -> true;
        };
    }

    /**
     * Leaves non-bearing block entities and bearings that already hold a live contraption
     * untouched, which stops a second entity being spawned on repeated restores.
     */
    private boolean restoreControlled(ServerLevel level, BlockPos controllerPos, BlockEntity blockEntity) {
        if (!(blockEntity instanceof MechanicalBearingBlockEntity bearing)) {
            return true;
        }

        ControlledContraptionEntity attachedEntity = resolveMovedContraption(blockEntity);
        if (attachedEntity != null && attachedEntity.isAlive()) {
            return true;
        }

        // Discards live entities still pointing at this controller before spawning, so the new
        // entity is the only one bound to it.
        purgeEntitiesForController(level, controllerPos);

        // A copy is decoded so the record's stored tag stays separate from the new contraption.
        Contraption contraption = Contraption.fromNBT(level, contraptionTag.copy(), false);
        ControlledContraptionEntity entity = createBearingContraptionEntity(level, bearing, contraption, entityClassName);
        if (entity == null) {
            AeronauticsStructureToolMod.LOGGER.warn(
                "Runtime controlled restore skip: controllerPos={} bearingClass={} entityClass={} reason=no_matching_entity_factory",
                controllerPos,
                blockEntity.getClass().getName(),
                entityClassName
            );
            return true;
        }
        BlockState state = level.getBlockState(controllerPos);
        // FACING supplies both the anchor block and the rotation axis, so a state without it
        // cannot be placed.
        if (!state.hasProperty(BlockStateProperties.FACING)) {
            AeronauticsStructureToolMod.LOGGER.warn(
                "Runtime controlled restore skip: controllerPos={} state={} bearingClass={}",
                controllerPos,
                state,
                blockEntity.getClass().getName()
            );
            return true;
        }

        // Bearing at (0, 64, 0) facing UP gives anchor (0, 65, 0) and axis Y; the entity is placed
        // at the anchor's integer corner. Position, axis and angle are set before attach and
        // before the entity is added to the level.
        Direction facing = state.getValue(BlockStateProperties.FACING);
        BlockPos anchor = controllerPos.relative(facing);
        entity.setPos(anchor.getX(), anchor.getY(), anchor.getZ());
        entity.setRotationAxis(facing.getAxis());
        entity.setAngle(angle);
        bearing.attach(entity);
        level.addFreshEntity(entity);
        return true;
    }

    /**
     * Tries the borehead factory, then the propeller factory, then a create method on the saved
     * class name, then Create's own factory. Each step returns null to pass to the next, so the
     * last step always supplies the result.
     */
    private static ControlledContraptionEntity createBearingContraptionEntity(ServerLevel level,
                                                                              MechanicalBearingBlockEntity bearing,
                                                                              Contraption contraption,
                                                                              String entityClassName) {
        if (isOffroadBoreheadBearing(bearing)) {
            ControlledContraptionEntity offroadEntity = createOffroadBoreheadEntity(level, bearing, contraption);
            if (offroadEntity != null) {
                return offroadEntity;
            }
        }

        if (isAeronauticsPropellerBearing(bearing)) {
            ControlledContraptionEntity aeroEntity = createAeronauticsPropellerEntity(level, bearing, contraption);
            if (aeroEntity != null) {
                return aeroEntity;
            }
        }

        ControlledContraptionEntity genericEntity = createGenericControlledContraptionEntity(
            entityClassName,
            level,
            bearing,
            contraption
        );
        if (genericEntity != null) {
            return genericEntity;
        }

        return ControlledContraptionEntity.create(level, bearing, contraption);
    }

    /**
     * The contraption must be an instance of the mounted-contraption class, otherwise the record
     * is skipped and logged. The stored orientation string wins; otherwise the contraption's own
     * initialOrientation is used, and NORTH when that cannot be read.
     */
    private boolean restorePitch(ServerLevel level, BlockPos controllerPos, BlockEntity blockEntity) {
        Contraption contraption = Contraption.fromNBT(level, contraptionTag.copy(), false);
        if (!isCbcMountedContraption(contraption)) {
            AeronauticsStructureToolMod.LOGGER.warn(
                "Runtime pitch restore skip: controllerPos={} blockEntityClass={} reason=contraption_not_mounted",
                controllerPos,
                blockEntity.getClass().getName()
            );
            return true;
        }
        // The fallback is computed before parsing even when a stored orientation is present.
        Direction initial = parseDirection(initialOrientation, getMountedContraptionInitialOrientation(contraption, Direction.NORTH));

        // Fixed mounts anchor one block ahead along FACING, or along the initial orientation when
        // the state has no FACING.
        if (isInstance(
            blockEntity,
            cbcFixedMountBeClass,
            CBC_FIXED_MOUNT_BE_CLASS
        )) {
            Entity entity = createCbcPitchEntity(level, contraption, initial, blockEntity);
            if (entity == null) {
                return true;
            }

            BlockState state = level.getBlockState(controllerPos);
            Direction facing = state.hasProperty(BlockStateProperties.FACING)
                ? state.getValue(BlockStateProperties.FACING)
                : initial;
            // atBottomCenterOf centers on X and Z only: block (3, 70, 5) gives (3.5, 70.0, 5.5).
            Vec3 anchor = Vec3.atBottomCenterOf(controllerPos.relative(facing));
            entity.setPos(anchor);
            // In this branch the angles are set on the entity before attach, and the mount is not
            // told about them.
            syncPitchEntityAngles(entity, yaw, pitch);
            invokeAttach(blockEntity, entity);
            level.addFreshEntity(entity);
            return true;
        }

        // Cannon mounts anchor two blocks against the vertical direction. With UP at (0, 64, 0),
        // relative(UP, -2) is (0, 62, 0), giving (0.5, 62.0, 0.5).
        if (isInstance(
            blockEntity,
            cbcCannonMountBeClass,
            CBC_CANNON_MOUNT_BE_CLASS
        )) {
            Entity entity = createCbcPitchEntity(level, contraption, initial, blockEntity);
            if (entity == null) {
                return true;
            }

            BlockState state = level.getBlockState(controllerPos);
            Direction vertical = state.hasProperty(BlockStateProperties.VERTICAL_DIRECTION)
                ? state.getValue(BlockStateProperties.VERTICAL_DIRECTION)
                : Direction.UP;
            Vec3 anchor = Vec3.atBottomCenterOf(controllerPos.relative(vertical, -2));
            entity.setPos(anchor);
            // In this branch attach comes before the rotation step, and the rotation is written
            // into the mount's own fields.
            invokeAttach(blockEntity, entity);
            applyCannonMountRotation(blockEntity, entity, yaw, pitch);
            level.addFreshEntity(entity);
            return true;
        }

        // Block entities of any other type leave the pitch record unrestored but still return
        // true.
        return true;
    }

    /**
     * Omits blank strings and zero floats; fromTag reads missing keys back as "" and 0.0F, so the
     * omission round-trips to the same values.
     */
    private CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString(TAG_KIND, kind);
        tag.put(TAG_CONTROLLER, NbtUtils.writeBlockPos(controllerLocalPos));
        tag.put(TAG_CONTRAPTION, contraptionTag.copy());
        if (entityClassName != null && !entityClassName.isBlank()) {
            tag.putString(TAG_ENTITY_CLASS, entityClassName);
        }
        if (angle != 0.0F) {
            tag.putFloat(TAG_ANGLE, angle);
        }
        if (yaw != 0.0F) {
            tag.putFloat(TAG_YAW, yaw);
        }
        if (pitch != 0.0F) {
            tag.putFloat(TAG_PITCH, pitch);
        }
        if (!initialOrientation.isBlank()) {
            tag.putString(TAG_INITIAL_ORIENTATION, initialOrientation);
        }
        return tag;
    }

    /**
     * A missing or unreadable controller position falls back to BlockPos.ZERO rather than failing
     * the whole list.
     */
    private static RuntimeContraptionBlueprint fromTag(CompoundTag tag) {
        return new RuntimeContraptionBlueprint(
            tag.getString(TAG_KIND),
            NbtUtils.readBlockPos(tag, TAG_CONTROLLER).orElse(BlockPos.ZERO),
            tag.getCompound(TAG_CONTRAPTION),
            tag.getString(TAG_ENTITY_CLASS),
            tag.getFloat(TAG_ANGLE),
            tag.getFloat(TAG_YAW),
            tag.getFloat(TAG_PITCH),
            tag.getString(TAG_INITIAL_ORIENTATION)
        );
    }

    /**
     * Matches lowercase serialized names such as "north". Blank, null or unknown text returns the
     * fallback.
     */
    private static Direction parseDirection(String serialized, Direction fallback) {
        if (serialized == null || serialized.isBlank()) {
            return fallback;
        }

        for (Direction direction : Direction.values()) {
            if (direction.getSerializedName().equals(serialized)) {
                return direction;
            }
        }
        return fallback;
    }

    /**
     * Reflected fields that are absent are skipped silently. The previous rotations are set equal
     * to the new ones so the first interpolated frame starts at the restored angle.
     */
    private static void syncPitchEntityAngles(Entity entity, float yaw, float pitch) {
        setPitchEntityField(entity, "yaw", yaw);
        setPitchEntityField(entity, "pitch", pitch);
        setPitchEntityField(entity, "prevYaw", yaw);
        setPitchEntityField(entity, "prevPitch", pitch);
        entity.setYRot(yaw);
        entity.setXRot(pitch);
        entity.yRotO = yaw;
        entity.xRotO = pitch;
    }

    /**
     * Writes the angles into the mount's fields, then lets the mount's no-argument applyRotation
     * push them to the entity. The entity is then synced from its own yaw and pitch fields, with
     * the inputs as fallback. A missing field or failed call is logged. A failure, or the lack of
     * applyRotation, ends in a direct sync with the given angles.
     */
    private static void applyCannonMountRotation(Object mount, Entity entity, float yaw, float pitch) {
        try {
            setFloatField(mount, "cannonYaw", yaw);
            setFloatField(mount, "cannonPitch", pitch);
            setFloatField(mount, "prevYaw", yaw);
            setFloatField(mount, "prevPitch", pitch);

            Method applyRotation = findMethod(mount.getClass(), "applyRotation");
            if (applyRotation != null) {
                applyRotation.setAccessible(true);
                applyRotation.invoke(mount);
                syncPitchEntityAngles(
                    entity,
                    getFloatField(entity, "yaw", yaw),
                    getFloatField(entity, "pitch", pitch)
                );
                return;
            }
        } catch (ReflectiveOperationException exception) {
            AeronauticsStructureToolMod.LOGGER.warn("Failed to restore cannon mount controller rotation", exception);
        }

        syncPitchEntityAngles(entity, yaw, pitch);
    }

    /**
     * Reads the first controllerPos field found up the class chain. It returns null when the field
     * is absent, holds null or holds a non-BlockPos value, and it logs and returns null on
     * reflective failure.
     */
    static BlockPos getControllerPos(Entity entity) {
        try {
            Field field = findControllerField(entity.getClass());
            if (field == null) {
                return null;
            }

            field.setAccessible(true);
            Object value = field.get(entity);
            return value instanceof BlockPos pos ? pos : null;
        } catch (ReflectiveOperationException exception) {
            AeronauticsStructureToolMod.LOGGER.warn(
                "Failed to inspect runtime contraption controller for {}",
                entity.getType(),
                exception
            );
            return null;
        }
    }

    /**
     * Searches from the entity's class up to Object, so a private field declared on a superclass
     * is still found.
     */
    private static Field findControllerField(Class<?> type) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField("controllerPos");
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Uses reflection because the pitch entity type may be absent at compile time. The contraption
     * must be a Create Contraption. Orientation falls back to NORTH, and yaw and pitch fall back
     * to 0 when their fields cannot be read. The bearing angle is unused for this kind and is
     * stored as 0.
     */
    private static RuntimeContraptionBlueprint captureCbcPitch(ServerLevel level, Entity entity, BlockPos controllerLocalPos) {
        if (!isCbcPitchEntity(entity)) {
            return null;
        }

        try {
            Method getContraption = findMethod(entity.getClass(), "getContraption");
            if (getContraption == null) {
                return null;
            }

            // invoke can also throw unchecked exceptions from the called method; only reflective
            // failures are caught below.
            Object contraption = getContraption.invoke(entity);
            if (!(contraption instanceof Contraption createContraption)) {
                return null;
            }

            Method getInitialOrientation = findMethod(entity.getClass(), "getInitialOrientation");
            Object initial = getInitialOrientation != null ? getInitialOrientation.invoke(entity) : Direction.NORTH;
            Direction initialDirection = initial instanceof Direction dir ? dir : Direction.NORTH;

            return new RuntimeContraptionBlueprint(
                KIND_CBC_PITCH,
                controllerLocalPos,
                createContraption.writeNBT(level.registryAccess(), false),
                entity.getClass().getName(),
                0.0F,
                getFloatField(entity, "yaw", 0.0F),
                getFloatField(entity, "pitch", 0.0F),
                initialDirection.getSerializedName()
            );
        } catch (ReflectiveOperationException exception) {
            AeronauticsStructureToolMod.LOGGER.warn(
                "Failed to capture CBC runtime contraption blueprint for {}",
                entity.getType(),
                exception
            );
            return null;
        }
    }

    /**
     * False whenever the optional pitch class did not load.
     */
    private static boolean isCbcPitchEntity(Entity entity) {
        return isInstance(
            entity,
            cbcPitchEntityClass,
            CBC_PITCH_ENTITY_CLASS
        );
    }

    /**
     * Selects the entity types that purgeEntitiesForController may discard.
     */
    static boolean isSupportedRuntimeEntity(Entity entity) {
        return entity instanceof ControlledContraptionEntity
            || isCbcPitchEntity(entity);
    }

    /**
     * Scans every entity in the level, not only the plot. It discards live supported entities
     * whose controllerPos equals the given position and returns the count. Entities with no
     * readable controller give null, which never equals the position, so they are kept.
     */
    static int purgeEntitiesForController(ServerLevel level, BlockPos controllerPos) {
        int removed = 0;
        for (var access : level.getEntities().getAll()) {
            if (!(access instanceof Entity entity) || !entity.isAlive() || !isSupportedRuntimeEntity(entity)) {
                continue;
            }
            BlockPos entityControllerPos = getControllerPos(entity);
            if (!controllerPos.equals(entityControllerPos)) {
                continue;
            }
            entity.discard();
            removed++;
        }

        if (removed > 0) {
            AeronauticsStructureToolMod.LOGGER.info("Purged {} stale runtime contraption entities for controller {}", removed, controllerPos);
        }
        return removed;
    }

    /**
     * Calls getMovedContraption reflectively on any object. A missing method, a non-controlled
     * result or a reflective failure all give null with no log.
     */
    private static ControlledContraptionEntity resolveMovedContraption(Object blockEntity) {
        if (blockEntity == null) {
            return null;
        }

        try {
            Method method = findMethod(blockEntity.getClass(), "getMovedContraption");
            if (method == null) {
                return null;
            }
            Object value = method.invoke(blockEntity);
            return value instanceof ControlledContraptionEntity controlled ? controlled : null;
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }

    /**
     * toShortString joins the coordinates with ", ": kind cbc_pitch at (1, 2, 3) gives
     * "cbc_pitch|1, 2, 3".
     */
    private static String deduplicationKey(String kind, BlockPos controllerLocalPos) {
        return kind + "|" + controllerLocalPos.toShortString();
    }

    private static boolean isCbcMountedContraption(Contraption contraption) {
        return isInstance(
            contraption,
            cbcMountedContraptionClass,
            CBC_MOUNTED_CONTRAPTION_CLASS
        );
    }

    private static boolean isAeronauticsPropellerBearing(Object target) {
        return isAeroInstance(
            target,
            aeroPropellerBearingBeClass,
            AERO_PROPELLER_BEARING_BE_CLASS
        );
    }

    private static boolean isOffroadBoreheadBearing(Object target) {
        return isAeroInstance(
            target,
            offroadBoreheadBearingBeClass,
            OFFROAD_BOREHEAD_BEARING_BE_CLASS
        );
    }

    /**
     * Null targets are never instances. The class comes from the group resolver that also loads
     * the pitch and mount classes.
     */
    private static boolean isInstance(Object target, Class<?> cachedClass, String className) {
        if (target == null) {
            return false;
        }

        Class<?> resolved = resolveOptionalClass(cachedClass, className);
        return resolved != null && resolved.isInstance(target);
    }

    // Loads all optional CBC classes once on first use; missing ones stay null
    private static Class<?> resolveOptionalClass(Class<?> cachedClass, String className) {
        // A non-null cache is returned at once. After the first attempt the flag is set, so a
        // class that failed to load is never retried and any name outside the four constants
        // yields null.
        if (cachedClass != null) {
            return cachedClass;
        }

        if (!cbcLookupAttempted) {
            cbcLookupAttempted = true;
            cbcPitchEntityClass = tryLoadClass(CBC_PITCH_ENTITY_CLASS);
            cbcMountedContraptionClass = tryLoadClass(CBC_MOUNTED_CONTRAPTION_CLASS);
            cbcFixedMountBeClass = tryLoadClass(CBC_FIXED_MOUNT_BE_CLASS);
            cbcCannonMountBeClass = tryLoadClass(CBC_CANNON_MOUNT_BE_CLASS);
        }

        return switch (className) {
            case CBC_PITCH_ENTITY_CLASS -> cbcPitchEntityClass;
            case CBC_MOUNTED_CONTRAPTION_CLASS -> cbcMountedContraptionClass;
            case CBC_FIXED_MOUNT_BE_CLASS -> cbcFixedMountBeClass;
            case CBC_CANNON_MOUNT_BE_CLASS -> cbcCannonMountBeClass;
            default -> null;
        };
    }

    /**
     * Same as isInstance, but resolved through the propeller and borehead class group.
     */
    private static boolean isAeroInstance(Object target, Class<?> cachedClass, String className) {
        if (target == null) {
            return false;
        }

        Class<?> resolved = resolveAeronauticsClass(cachedClass, className);
        return resolved != null && resolved.isInstance(target);
    }

    // Loads all optional Aeronautics/Offroad classes once on first use; missing ones stay null
    private static Class<?> resolveAeronauticsClass(Class<?> cachedClass, String className) {
        // Mirrors resolveOptionalClass for the second group; its flag is separate, so one group
        // loading never triggers the other.
        if (cachedClass != null) {
            return cachedClass;
        }

        if (!aeroLookupAttempted) {
            aeroLookupAttempted = true;
            aeroPropellerEntityClass = tryLoadAeronauticsClass(AERO_PROPELLER_ENTITY_CLASS);
            aeroPropellerBearingBeClass = tryLoadAeronauticsClass(AERO_PROPELLER_BEARING_BE_CLASS);
            offroadBoreheadEntityClass = tryLoadAeronauticsClass(OFFROAD_BOREHEAD_ENTITY_CLASS);
            offroadBoreheadBearingBeClass = tryLoadAeronauticsClass(OFFROAD_BOREHEAD_BEARING_BE_CLASS);
        }

        return switch (className) {
            case AERO_PROPELLER_ENTITY_CLASS -> aeroPropellerEntityClass;
            case AERO_PROPELLER_BEARING_BE_CLASS -> aeroPropellerBearingBeClass;
            case OFFROAD_BOREHEAD_ENTITY_CLASS -> offroadBoreheadEntityClass;
            case OFFROAD_BOREHEAD_BEARING_BE_CLASS -> offroadBoreheadBearingBeClass;
            default -> null;
        };
    }

    /**
     * Only ClassNotFoundException is caught. Only the first missing class in this group is logged,
     * even when several are absent.
     */
    private static Class<?> tryLoadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException exception) {
            if (!cbcMissingLogged) {
                cbcMissingLogged = true;
                AeronauticsStructureToolMod.LOGGER.info(
                    "CBC runtime blueprint support disabled because optional class {} is missing",
                    className
                );
            }
            return null;
        }
    }

    /**
     * Same as tryLoadClass, but with its own logged flag, so each group reports one missing class.
     */
    private static Class<?> tryLoadAeronauticsClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException exception) {
            if (!aeroMissingLogged) {
                aeroMissingLogged = true;
                AeronauticsStructureToolMod.LOGGER.info(
                    "Aeronautics propeller blueprint support disabled because optional class {} is missing",
                    className
                );
            }
            return null;
        }
    }

    /**
     * Calls a no-argument initialOrientation method on the contraption. A missing method or a
     * non-Direction result returns the fallback silently, while a reflective failure is logged
     * first.
     */
    private static Direction getMountedContraptionInitialOrientation(Contraption contraption, Direction fallback) {
        try {
            Method method = findMethod(contraption.getClass(), "initialOrientation");
            if (method == null) {
                return fallback;
            }
            Object value = method.invoke(contraption);
            if (!(value instanceof Direction direction)) {
                return fallback;
            }
            return direction;
        } catch (ReflectiveOperationException exception) {
            AeronauticsStructureToolMod.LOGGER.warn("Failed to read CBC contraption initial orientation", exception);
            return fallback;
        }
    }

    /**
     * Scans public methods named create with four parameters and accepts one only when each
     * argument is an instance of its parameter type. The first one returning an Entity wins. A
     * null mount, no match or a logged failure returns null.
     */
    private static Entity createCbcPitchEntity(ServerLevel level, Contraption contraption, Direction initial, Object mount) {
        Class<?> pitchEntityClass = resolveOptionalClass(cbcPitchEntityClass, CBC_PITCH_ENTITY_CLASS);
        if (pitchEntityClass == null) {
            return null;
        }

        try {
            for (Method method : pitchEntityClass.getMethods()) {
                if (!method.getName().equals("create") || method.getParameterCount() != 4) {
                    continue;
                }

                Class<?>[] parameterTypes = method.getParameterTypes();
                if (!parameterTypes[0].isInstance(level)) {
                    continue;
                }
                if (!parameterTypes[1].isInstance(contraption)) {
                    continue;
                }
                if (!parameterTypes[2].isInstance(initial)) {
                    continue;
                }
                if (mount == null || !parameterTypes[3].isInstance(mount)) {
                    continue;
                }

                Object created = method.invoke(null, level, contraption, initial, mount);
                if (created instanceof Entity entity) {
                    return entity;
                }
            }
        } catch (ReflectiveOperationException | IllegalArgumentException exception) {
            AeronauticsStructureToolMod.LOGGER.warn("Failed to create CBC pitch contraption entity", exception);
        }

        return null;
    }

    /**
     * Takes the first public three-parameter create method that returns a
     * ControlledContraptionEntity, passing level, bearing and contraption in that order.
     */
    private static ControlledContraptionEntity createAeronauticsPropellerEntity(ServerLevel level,
                                                                                MechanicalBearingBlockEntity bearing,
                                                                                Contraption contraption) {
        Class<?> entityClass = resolveAeronauticsClass(aeroPropellerEntityClass, AERO_PROPELLER_ENTITY_CLASS);
        if (entityClass == null) {
            return null;
        }

        try {
            for (Method method : entityClass.getMethods()) {
                if (!method.getName().equals("create") || method.getParameterCount() != 3) {
                    continue;
                }
                Object created = method.invoke(null, level, bearing, contraption);
                if (created instanceof ControlledContraptionEntity entity) {
                    return entity;
                }
            }
        } catch (ReflectiveOperationException exception) {
            AeronauticsStructureToolMod.LOGGER.warn("Failed to create Aeronautics propeller contraption entity", exception);
        }

        return null;
    }

    /**
     * Like the propeller factory, but each argument is checked against its parameter type before
     * invoking, so overloads with other types are passed over.
     */
    private static ControlledContraptionEntity createOffroadBoreheadEntity(ServerLevel level,
                                                                           MechanicalBearingBlockEntity bearing,
                                                                           Contraption contraption) {
        Class<?> entityClass = resolveAeronauticsClass(offroadBoreheadEntityClass, OFFROAD_BOREHEAD_ENTITY_CLASS);
        if (entityClass == null) {
            return null;
        }

        try {
            for (Method method : entityClass.getMethods()) {
                if (!method.getName().equals("create") || method.getParameterCount() != 3) {
                    continue;
                }

                Class<?>[] parameterTypes = method.getParameterTypes();
                if (!parameterTypes[0].isInstance(level)) {
                    continue;
                }
                if (!parameterTypes[1].isInstance(bearing)) {
                    continue;
                }
                if (!parameterTypes[2].isInstance(contraption)) {
                    continue;
                }

                Object created = method.invoke(null, level, bearing, contraption);
                if (created instanceof ControlledContraptionEntity entity) {
                    return entity;
                }
            }
        } catch (ReflectiveOperationException | IllegalArgumentException exception) {
            AeronauticsStructureToolMod.LOGGER.warn("Failed to create Offroad borehead contraption entity", exception);
        }

        return null;
    }

    /**
     * The saved name must load and be a subclass of ControlledContraptionEntity. A class that
     * cannot be found is a ReflectiveOperationException, so it is logged and the caller falls back
     * to Create's default factory.
     */
    private static ControlledContraptionEntity createGenericControlledContraptionEntity(String entityClassName,
                                                                                        ServerLevel level,
                                                                                        MechanicalBearingBlockEntity bearing,
                                                                                        Contraption contraption) {
        if (entityClassName == null || entityClassName.isBlank()) {
            return null;
        }

        try {
            Class<?> entityClass = Class.forName(entityClassName);
            if (!ControlledContraptionEntity.class.isAssignableFrom(entityClass)) {
                return null;
            }

            for (Method method : entityClass.getMethods()) {
                if (!method.getName().equals("create") || method.getParameterCount() != 3) {
                    continue;
                }

                Class<?>[] parameterTypes = method.getParameterTypes();
                if (!parameterTypes[0].isInstance(level)) {
                    continue;
                }
                if (!parameterTypes[2].isInstance(contraption)) {
                    continue;
                }
                if (!parameterTypes[1].isInstance(bearing)) {
                    continue;
                }

                Object created = method.invoke(null, level, bearing, contraption);
                if (created instanceof ControlledContraptionEntity entity) {
                    return entity;
                }
            }
        } catch (ReflectiveOperationException | IllegalArgumentException exception) {
            AeronauticsStructureToolMod.LOGGER.warn(
                "Failed generic runtime controlled restore for entityClass={} bearingClass={}",
                entityClassName,
                bearing.getClass().getName(),
                exception
            );
        }

        return null;
    }

    /**
     * Calls the first public one-parameter method named attach and stops after that single call. A
     * mount with no such method is left unattached without a log.
     */
    private static void invokeAttach(Object mount, Entity entity) {
        try {
            for (Method method : mount.getClass().getMethods()) {
                if (!method.getName().equals("attach") || method.getParameterCount() != 1) {
                    continue;
                }
                method.invoke(mount, entity);
                return;
            }
        } catch (ReflectiveOperationException exception) {
            AeronauticsStructureToolMod.LOGGER.warn("Failed to attach CBC pitch entity to mount", exception);
        }
    }

    /**
     * Walks from the given class up to Object. The field declared nearest to the runtime class
     * wins, and private inherited fields are included.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Finds only no-argument methods, including private and inherited ones; overloads taking
     * parameters are never matched.
     */
    private static Method findMethod(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredMethod(name);
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Unlike getFloatField, this throws when the field is absent, so callers decide whether a
     * missing field aborts their sequence.
     */
    private static void setFloatField(Object target, String name, float value) throws ReflectiveOperationException {
        Field field = findField(target.getClass(), name);
        if (field == null) {
            throw new NoSuchFieldException(name);
        }
        field.setAccessible(true);
        field.setFloat(target, value);
    }

    /**
     * Returns the fallback for an absent field or a reflective failure, so reads never fail.
     */
    private static float getFloatField(Object target, String name, float fallback) {
        try {
            Field field = findField(target.getClass(), name);
            if (field == null) {
                return fallback;
            }
            field.setAccessible(true);
            return field.getFloat(target);
        } catch (ReflectiveOperationException exception) {
            return fallback;
        }
    }

    /**
     * Failures are dropped so that entity classes lacking one of the angle fields still take the
     * rest.
     */
    private static void setPitchEntityField(Entity entity, String name, float value) {
        try {
            setFloatField(entity, name, value);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
