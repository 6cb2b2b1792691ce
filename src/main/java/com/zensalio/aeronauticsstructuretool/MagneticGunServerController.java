/*
 * Lets a player hold a gun item to drag a physics sub-level toward a point at a set distance along
 * their view, and to turn it as they look around. start records one ActiveDrag per player in a
 * shared concurrent map. stop, logout and setFrozen remove that entry, and adjustDistance changes
 * its distance. On each pre-physics tick the handler drops any drag whose player, held gun or
 * sub-level no longer matches, wears down a standard gun, and turns the player's view change into
 * a target orientation. It then applies linear and torque impulses computed from velocity errors,
 * with limits that depend on mass and on the standard or creative profile. Optional lock handling
 * is reached by reflection: start unlocks the body and a creative freeze locks it.
 */
package com.zensalio.aeronauticsstructuretool;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class MagneticGunServerController {
    /**
     * Range limits for the target distance along the look vector; only the standard profile is
     * held to the maximum.
     */
    private static final double MIN_DISTANCE = 2.5D;
    private static final double STANDARD_MAX_DISTANCE = 30.0D;
    private static final double SCROLL_STEP = 0.75D;

    /**
     * Standard-profile position controller: gain and speed cap, plus an acceleration cap that
     * falls with mass along a power curve down to a floor.
     */
    private static final double POSITION_GAIN = 1.75D;
    private static final double LIGHT_MASS_GAIN_FALLOFF = 20.0D;
    private static final double LIGHT_MASS_GAIN_EXPONENT = 1.10D;
    private static final double MIN_POSITION_GAIN_SCALE = 0.22D;
    private static final double MAX_LINEAR_SPEED = 8.0D;
    private static final double BASE_LINEAR_ACCELERATION = 12.0D;
    private static final double LINEAR_MASS_FALLOFF = 22.0D;
    private static final double LINEAR_ACCELERATION_EXPONENT = 1.18D;
    private static final double MIN_LINEAR_ACCELERATION = 0.08D;

    /**
     * Standard-profile rotation controller, built the same way as the linear one but with its own
     * constants.
     */
    private static final double ROTATION_GAIN = 5.0D;
    private static final double MAX_ANGULAR_SPEED = 2.6D;
    private static final double BASE_ANGULAR_ACCELERATION = 5.4D;
    private static final double ANGULAR_MASS_FALLOFF = 18.0D;
    private static final double ANGULAR_ACCELERATION_EXPONENT = 1.12D;
    private static final double MIN_ANGULAR_ACCELERATION = 0.05D;

    /**
     * Standard impulse caps; these and both standard acceleration caps are multiplied by a
     * strength factor that rises from 1 toward 10 as mass grows.
     */
    private static final double MAX_LINEAR_IMPULSE = 160.0D;
    private static final double MAX_ANGULAR_IMPULSE = 110.0D;
    private static final double STRENGTH_MIN_MULTIPLIER = 1.0D;
    private static final double STRENGTH_MAX_MULTIPLIER = 10.0D;
    private static final double STRENGTH_RISE_MASS = 24.0D;
    private static final double STRENGTH_RISE_EXPONENT = 1.35D;

    /**
     * Creative-profile tuning. Many creative values are changed further in small bands: at or
     * below the tiny and light mass references, and at or above the heavy one.
     */
    private static final double CREATIVE_POSITION_GAIN = 2.35D;
    private static final double CREATIVE_MAX_LINEAR_SPEED = 36.0D;
    private static final double CREATIVE_LINEAR_ACCELERATION = 108.0D;
    private static final double CREATIVE_ROTATION_GAIN = 12.0D;
    private static final double CREATIVE_MAX_ANGULAR_SPEED = 12.0D;
    private static final double CREATIVE_ANGULAR_ACCELERATION = 240.0D;
    private static final double CREATIVE_MAX_LINEAR_IMPULSE = 70000.0D;
    private static final double CREATIVE_MAX_ANGULAR_IMPULSE = 560000.0D;
    private static final double STANDARD_CENTER_STABILIZATION = 0.38D;
    private static final double CREATIVE_CENTER_STABILIZATION = 0.58D;
    private static final double STANDARD_ANGULAR_DAMPING = 1.15D;
    private static final double CREATIVE_ANGULAR_DAMPING = 3.25D;
    private static final double CREATIVE_LIGHT_MASS_REFERENCE = 12.0D;
    private static final double CREATIVE_TINY_MASS_REFERENCE = 3.0D;
    private static final double CREATIVE_HEAVY_MASS_REFERENCE = 180.0D;

    /**
     * Number of game ticks over which impulses ramp up from zero after a drag starts.
     */
    private static final double STARTUP_RAMP_TICKS = 8.0D;

    /**
     * At most one drag per player, keyed by UUID, and put replaces any earlier drag. A
     * ConcurrentHashMap lets the tick loop remove entries through its iterator while the other
     * methods add or remove entries, without a ConcurrentModificationException.
     */
    private static final Map<UUID, ActiveDrag> ACTIVE_DRAGS = new ConcurrentHashMap<>();

    /**
     * Does nothing unless the player holds a gun and the payload names an existing server
     * sub-level. The hit point is stored in body-local coordinates so it moves with the body. The
     * body's current orientation becomes the first ideal orientation, so the drag starts by
     * holding the pose the body already has. The current yaw and pitch become the baseline for
     * later view deltas.
     */
    public static void start(ServerPlayer player, MagneticGunStartPayload payload) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        DragProfile profile = getHeldProfile(player);
        if (profile == null) {
            return;
        }

        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);

        if (!(container.getSubLevel(payload.subLevelId()) instanceof ServerSubLevel serverSubLevel)) {
            return;
        }

        // Any external lock on the body is cleared first so the impulses can move it.
        removeExternalLock(level, serverSubLevel);

        Pose3dc pose = serverSubLevel.logicalPose();
        Vector3d hitWorld = new Vector3d(payload.hitX(), payload.hitY(), payload.hitZ());
        Vector3d localGrabPoint = pose.transformPositionInverse(hitWorld, new Vector3d());

        // For example, a requested 1.0 becomes 2.5. A requested 50 becomes 30 for the standard gun
        // but stays 50 for the creative one.
        double distance = clampDistance(payload.initialDistance(), profile);

        ACTIVE_DRAGS.put(
                player.getUUID(),
                new ActiveDrag(
                        player.getUUID(),
                        level.dimension().location().toString(),
                        payload.subLevelId(),
                        localGrabPoint,
                        distance,
                        new Quaterniond(pose.orientation()),
                        level.getGameTime(),
                        profile,
                        player.getYRot(),
                        player.getXRot()
                )
        );
    }

    public static void stop(ServerPlayer player) {
        ACTIVE_DRAGS.remove(player.getUUID());
    }

    /**
     * Only the sign of delta is used, so each call moves the distance by exactly 0.75 whatever its
     * size. For example, delta -3 at distance 3.0 gives 2.25, which is clamped up to 2.5. A zero
     * delta leaves the distance as it is.
     */
    public static void adjustDistance(ServerPlayer player, double delta) {
        ActiveDrag drag = ACTIVE_DRAGS.get(player.getUUID());

        if (drag == null) {
            return;
        }

        drag.distance = clampDistance(
                drag.distance + Math.signum(delta) * SCROLL_STEP,
                drag.profile
        );
    }

    /**
     * Ignores unfreeze requests. On a freeze the player's drag is always ended, but only a
     * creative drag also locks its body. The lock is toggled only after isLocked reports false, so
     * the toggle turns it on. If the lock handler cannot be reached, isLocked reads false and the
     * toggle has no effect.
     */
    public static void setFrozen(ServerPlayer player, boolean frozen) {
        if (!frozen || !(player.level() instanceof ServerLevel level)) {
            return;
        }

        ActiveDrag drag = ACTIVE_DRAGS.remove(player.getUUID());

        if (drag == null || drag.profile != DragProfile.CREATIVE) {
            return;
        }

        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);

        if (!(container.getSubLevel(drag.subLevelId) instanceof ServerSubLevel serverSubLevel)) {
            return;
        }

        if (!isExternallyLocked(level, serverSubLevel)) {
            toggleExternalLock(level, serverSubLevel.getUniqueId());
        }
    }

    /**
     * Runs once per physics system, so drags from other dimensions are skipped here and handled
     * when their own level ticks. Every check that ends a drag runs before the gun is damaged, so
     * a drag that is already invalid costs no durability.
     */
    @SubscribeEvent
    public void onPrePhysicsTick(ForgeSablePrePhysicsTickEvent event) {
        ServerLevel level = event.getPhysicsSystem().getLevel();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        PhysicsPipeline pipeline = event.getPhysicsSystem().getPipeline();
        double dt = event.getTimeStep();

        Iterator<ActiveDrag> iterator = ACTIVE_DRAGS.values().iterator();

        while (iterator.hasNext()) {
            ActiveDrag drag = iterator.next();

            if (!drag.dimensionId.equals(level.dimension().location().toString())) {
                continue;
            }

            ServerPlayer player = level.getServer().getPlayerList().getPlayer(drag.playerId);

            // A change in the held gun type also ends the drag, for example swapping a standard
            // gun for a creative one. The player must then start a new drag.
            if (player == null || player.serverLevel() != level || getHeldProfile(player) != drag.profile) {
                iterator.remove();
                continue;
            }

            if (!(container.getSubLevel(drag.subLevelId) instanceof ServerSubLevel serverSubLevel)) {
                iterator.remove();
                continue;
            }

            // A standard gun loses one durability point for each physics tick it spends dragging.
            // The drag ends on the tick the stack breaks.
            if (drag.profile == DragProfile.STANDARD && damageStandardGun(player)) {
                iterator.remove();
                continue;
            }

            // The target orientation is updated before control so this tick's impulses aim at the
            // newest orientation.
            updateDesiredRotationFromPlayerDelta(drag, player);
            applyDragControl(player, serverSubLevel, pipeline, drag, dt);
        }
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        ACTIVE_DRAGS.remove(event.getEntity().getUUID());
    }

    /**
     * A velocity-target controller. The desired velocity is proportional to the gap between the
     * grab point and the target, capped by a speed limit. The change from the current velocity is
     * limited to an acceleration times dt, then multiplied by mass or an inertia estimate to give
     * an impulse. Example (standard, mass 20, dt 0.05, gap 5): gain ≈ 0.93 gives a target speed of
     * 4.67. The acceleration cap is ≈ 5.59 × 6.03 ≈ 33.7, so the velocity change per tick is at
     * most ≈ 1.69.
     */
    private static void applyDragControl(
            ServerPlayer player,
            ServerSubLevel serverSubLevel,
            PhysicsPipeline pipeline,
            ActiveDrag drag,
            double dtSeconds
    ) {
        Pose3dc pose = serverSubLevel.logicalPose();

        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();

        // The target point sits on the player's look ray at the drag distance from their eye.
        Vector3d targetWorld = new Vector3d(
                eye.x + look.x * drag.distance,
                eye.y + look.y * drag.distance,
                eye.z + look.z * drag.distance
        );

        Vector3d currentGrabWorld = pose.transformPosition(drag.localGrabPoint, new Vector3d());

        MassData massData = serverSubLevel.getMassTracker();

        Vector3d positionDelta = targetWorld.sub(currentGrabWorld, new Vector3d());
        double activePositionGain = computePositionGain(massData, drag.profile);
        double activeMaxLinearSpeed = computeMaxLinearSpeed(drag.profile);
        double activeLinearAcceleration = computeLinearAccelerationLimit(massData, drag.profile);
        double activeMaxAngularSpeed = computeMaxAngularSpeed(massData, drag.profile);
        double activeAngularAcceleration = computeAngularAccelerationLimit(massData, drag.profile);

        Vector3d currentLinearVelocity = pipeline.getLinearVelocity(serverSubLevel, new Vector3d());
        Vector3d targetLinearVelocity = clampLength(
                positionDelta.mul(activePositionGain, new Vector3d()),
                activeMaxLinearSpeed
        );

        Vector3d linearVelocityDelta = clampLength(
                targetLinearVelocity.sub(currentLinearVelocity, new Vector3d()),
                activeLinearAcceleration * dtSeconds
        );
        // Copied and scaled before any impulse is built. It is later applied as a plain linear
        // impulse, which adds no torque, unlike the main impulse at the off-center grab point.
        Vector3d centerStabilizationVelocityDelta = new Vector3d(linearVelocityDelta)
                .mul(centerStabilizationFactor(drag.profile));

        Quaterniond currentRotation = new Quaterniond(pose.orientation());
        Vector3d currentAngularVelocity = pipeline.getAngularVelocity(serverSubLevel, new Vector3d());
        Vector3d rotationError = quaternionErrorVector(currentRotation, drag.idealOrientation);
        double rotationErrorMagnitude = rotationError.length();
        double creativeAngularSpeedScale = 1.0D;

        // Creative rotation slows while the body is still far from its target. A position error of
        // 0 gives 1.0, 2 gives 0.75, and 4 or more is held at the 0.55 floor. Below 18° of
        // rotation error the scale is multiplied by a further 0.45, so an error of 2 near the
        // target orientation gives 0.3375.
        if (drag.profile == DragProfile.CREATIVE) {
            double distanceError = positionDelta.length();
            creativeAngularSpeedScale = Mth.clamp((float) ((8.0D - Math.min(distanceError, 8.0D)) / 8.0D), 0.55F, 1.0F);

            if (rotationErrorMagnitude < Math.toRadians(18.0D)) {
                creativeAngularSpeedScale *= 0.45D;
            }
        }

        double angularSpeedLimit = activeMaxAngularSpeed * creativeAngularSpeedScale;
        Vector3d desiredAngularVelocity = clampLength(
                rotationError.mul(rotationGainForProfile(massData, drag.profile), new Vector3d()),
                angularSpeedLimit
        );
        Vector3d angularVelocityError = desiredAngularVelocity.sub(currentAngularVelocity, new Vector3d());

        // Works as a PD step: the velocity error is divided by dt, with dt floored at 0.001, and
        // damping times the current angular velocity is subtracted. It is then multiplied back by
        // dt and clamped to the acceleration cap. These mul calls change vectors in place, so
        // angularVelocityError becomes the acceleration vector.
        Vector3d desiredAngularAcceleration = angularVelocityError.mul(1.0D / Math.max(dtSeconds, 0.001D));
        desiredAngularAcceleration.sub(new Vector3d(currentAngularVelocity)
                .mul(angularDampingFactor(massData, drag.profile, rotationErrorMagnitude)));

        Vector3d angularVelocityDelta = clampLength(
                desiredAngularAcceleration.mul(dtSeconds),
                activeAngularAcceleration * dtSeconds
        );

        // When a standard drag needs almost no correction it returns early, so no impulse and no
        // wakeUp happen that tick. Creative drags always continue, so gravity compensation keeps
        // being applied while the body rests.
        if (drag.profile != DragProfile.CREATIVE && linearVelocityDelta.lengthSquared() < 1.0E-6D && angularVelocityDelta.lengthSquared() < 1.0E-6D) {
            return;
        }

        Vector3d linearImpulse = computeLinearImpulse(linearVelocityDelta, massData, drag.profile);
        Vector3d angularImpulse = computeAngularImpulse(angularVelocityDelta, massData, drag.profile);

        if (linearImpulse.lengthSquared() < 1.0E-6D && angularImpulse.lengthSquared() < 1.0E-6D) {
            linearImpulse.zero();
            angularImpulse.zero();
        }

        // The ramp scales only the main linear and angular impulses. Center stabilization and
        // gravity compensation are applied at full strength from the first tick.
        long gameTime = player.serverLevel().getGameTime();
        double startupScale = startupFactor(gameTime - drag.startGameTime);

        if (startupScale < 1.0D) {
            linearImpulse.mul(startupScale);
            angularImpulse.mul(startupScale);
        }

        // Impulses are built in world space and turned into body-local vectors with the inverse
        // pose. This matches localGrabPoint, which is also stored in body coordinates.
        Vector3d localLinearImpulse = pose.transformNormalInverse(linearImpulse, new Vector3d());
        Vector3d localAngularImpulse = pose.transformNormalInverse(angularImpulse, new Vector3d());
        Vector3d centerStabilizationImpulse = computeLinearImpulse(centerStabilizationVelocityDelta, massData, drag.profile);

        RigidBodyHandle handle = RigidBodyHandle.of(serverSubLevel);
        handle.applyImpulseAtPoint(drag.localGrabPoint, localLinearImpulse);

        if (centerStabilizationImpulse.lengthSquared() > 1.0E-6D) {
            handle.applyLinearImpulse(pose.transformNormalInverse(centerStabilizationImpulse, new Vector3d()));
        }

        handle.applyTorqueImpulse(localAngularImpulse);

        // Creative only: adds an upward impulse that cancels gravity's effect on the body over one
        // time step.
        Vector3d gravityCompensationImpulse = drag.profile == DragProfile.CREATIVE
                ? computeGravityCompensationImpulse(player.serverLevel(), pose.position(), massData, dtSeconds)
                : new Vector3d();

        if (gravityCompensationImpulse.lengthSquared() > 1.0E-6D) {
            handle.applyLinearImpulse(pose.transformNormalInverse(gravityCompensationImpulse, new Vector3d()));
        }

        // Wakes the body so the physics pipeline does not leave it asleep after the impulses.
        pipeline.wakeUp(serverSubLevel);
    }

    /**
     * Turns the change in the player's yaw and pitch since the last tick into a rotation of the
     * ideal orientation. The body therefore turns along with the player's view. Yaw turns about
     * the player's up axis and pitch turns about look × up. The result is multiplied on the left,
     * so both act in world space. wrapDegrees keeps each delta in -180..180; for example, a yaw
     * change from 179 to -179 becomes +2, not -358.
     */
    private static void updateDesiredRotationFromPlayerDelta(ActiveDrag drag, ServerPlayer player) {
        double yawDeltaDegrees = Mth.wrapDegrees(player.getYRot() - drag.lastPlayerYaw);
        double pitchDeltaDegrees = Mth.wrapDegrees(player.getXRot() - drag.lastPlayerPitch);

        // The baseline is stored before the early return, so small deltas are consumed each tick
        // rather than added up.
        drag.lastPlayerYaw = player.getYRot();
        drag.lastPlayerPitch = player.getXRot();

        if (Math.abs(Math.toRadians(yawDeltaDegrees)) <= 1.0E-5D
                && Math.abs(Math.toRadians(pitchDeltaDegrees)) <= 1.0E-5D) {
            return;
        }

        Vector3d yawAxis = playerUp(player);

        if (yawAxis.lengthSquared() <= 1.0E-8D) {
            yawAxis.set(0.0D, 1.0D, 0.0D);
        } else {
            yawAxis.normalize();
        }

        Vec3 look = player.getLookAngle().normalize();
        Vector3d pitchAxis = new Vector3d(look.x, look.y, look.z).cross(yawAxis);

        if (pitchAxis.lengthSquared() <= 1.0E-8D) {
            pitchAxis.set(1.0D, 0.0D, 0.0D);
        } else {
            pitchAxis.normalize();
        }

        Quaterniond yawDelta = new Quaterniond().fromAxisAngleRad(
                yawAxis.x,
                yawAxis.y,
                yawAxis.z,
                -Math.toRadians(yawDeltaDegrees)
        );

        Quaterniond pitchDelta = new Quaterniond().fromAxisAngleRad(
                pitchAxis.x,
                pitchAxis.y,
                pitchAxis.z,
                -Math.toRadians(pitchDeltaDegrees)
        );

        drag.idealOrientation = yawDelta.mul(pitchDelta, new Quaterniond())
                .mul(drag.idealOrientation)
                .normalize();
    }

    /**
     * Rotates world up by the negated yaw and then by the pitch, which gives the player's local
     * up. At pitch 0 it is (0, 1, 0).
     */
    private static Vector3d playerUp(ServerPlayer player) {
        double yawRadians = Math.toRadians(-player.getYRot());
        double pitchRadians = Math.toRadians(player.getXRot());
        Quaterniond lookRotation = new Quaterniond().rotateY(yawRadians).rotateX(pitchRadians).normalize();
        return lookRotation.transform(new Vector3d(0.0D, 1.0D, 0.0D));
    }

    /**
     * Returns a rotation vector (axis × angle) that turns current into target. If w is negative
     * the quaternion is negated so the shorter way round is used. Errors below 1e-4 rad return
     * zero. Example: a 90° turn about Y gives w ≈ 0.707, an angle of π/2 and sinHalf ≈ 0.707, so
     * the result is (0, 1.571, 0).
     */
    private static Vector3d quaternionErrorVector(Quaterniond current, Quaterniond target) {
        Quaterniond error = new Quaterniond(target).mul(new Quaterniond(current).conjugate()).normalize();

        if (error.w < 0.0D) {
            error.mul(-1.0D);
        }

        double clampedW = Mth.clamp((float) error.w, -1.0F, 1.0F);
        double angle = 2.0D * Math.acos(clampedW);

        if (angle < 1.0E-4D) {
            return new Vector3d();
        }

        if (angle > Math.PI) {
            angle -= Math.PI * 2.0D;
        }

        double sinHalfAngle = Math.sqrt(Math.max(1.0D - clampedW * clampedW, 0.0D));

        Vector3d axis;

        if (sinHalfAngle < 1.0E-4D) {
            axis = new Vector3d(0.0D, 1.0D, 0.0D);
        } else {
            axis = new Vector3d(error.x / sinHalfAngle, error.y / sinHalfAngle, error.z / sinHalfAngle);
        }

        return axis.mul(angle);
    }

    /**
     * Changes and returns the vector it is given, so callers pass a vector they own. A vector that
     * is already short enough, or nearly zero, comes back unchanged. Otherwise it is scaled to
     * maxLength; for example, (3, 4, 0) with a maximum of 2 becomes (1.2, 1.6, 0).
     */
    private static Vector3d clampLength(Vector3d vector, double maxLength) {
        double lengthSq = vector.lengthSquared();
        double maxLengthSq = maxLength * maxLength;

        if (lengthSq <= maxLengthSq || lengthSq < 1.0E-8D) {
            return vector;
        }

        return vector.normalize(maxLength);
    }

    /**
     * Impulse = velocity change × mass, with mass floored at 1. The cap is 160 × the strength
     * factor for the standard gun (about 965 at mass 20) and a fixed 70000 for the creative gun.
     */
    private static Vector3d computeLinearImpulse(
            Vector3d desiredVelocityChangePerTick,
            MassData massData,
            DragProfile profile
    ) {
        double mass = Math.max(1.0D, massData.getMass());
        double maxLinearImpulse = profile == DragProfile.CREATIVE
                ? CREATIVE_MAX_LINEAR_IMPULSE
                : MAX_LINEAR_IMPULSE * computeStrengthMultiplier(massData);

        return clampLength(
                desiredVelocityChangePerTick.mul(mass, new Vector3d()),
                maxLinearImpulse
        );
    }

    /**
     * Rotational inertia is estimated from mass alone: √mass for the standard gun (mass 100 gives
     * 10) and mass^0.72 for the creative gun. Creative bodies at or above mass 180 get up to a
     * further ×2.2, reached at mass 450.
     */
    private static Vector3d computeAngularImpulse(
            Vector3d desiredAngularVelocityChangePerTick,
            MassData massData,
            DragProfile profile
    ) {
        double mass = Math.max(1.0D, massData.getMass());
        double rotationalInertia = profile == DragProfile.CREATIVE
                ? Math.max(1.0D, Math.pow(mass, 0.72D))
                : Math.max(1.0D, Math.sqrt(mass));
        if (profile == DragProfile.CREATIVE && mass >= CREATIVE_HEAVY_MASS_REFERENCE) {
            double heavyRatio = Math.min(1.0D, (mass - CREATIVE_HEAVY_MASS_REFERENCE) / (CREATIVE_HEAVY_MASS_REFERENCE * 1.5D));
            rotationalInertia *= 1.0D + heavyRatio * 1.2D;
        }
        double maxAngularImpulse = profile == DragProfile.CREATIVE
                ? CREATIVE_MAX_ANGULAR_IMPULSE
                : MAX_ANGULAR_IMPULSE * computeStrengthMultiplier(massData);

        return clampLength(
                desiredAngularVelocityChangePerTick.mul(rotationalInertia, new Vector3d()),
                maxAngularImpulse
        );
    }

    /**
     * Gives −gravity × mass × dt in world space, with mass floored at 1. Almost-zero gravity gives
     * a zero vector.
     */
    private static Vector3d computeGravityCompensationImpulse(
            ServerLevel level,
            Vector3dc bodyPosition,
            MassData massData,
            double dtSeconds
    ) {
        Vector3d gravity = DimensionPhysicsData.getGravity(level, bodyPosition, new Vector3d());

        if (gravity.lengthSquared() <= 1.0E-8D) {
            return new Vector3d();
        }

        return gravity.mul(-Math.max(1.0D, massData.getMass()) * dtSeconds, new Vector3d());
    }

    private static double centerStabilizationFactor(DragProfile profile) {
        return profile == DragProfile.CREATIVE
                ? CREATIVE_CENTER_STABILIZATION
                : STANDARD_CENTER_STABILIZATION;
    }

    /**
     * The standard gun uses a fixed value. For the creative gun the base 3.25 gains up to +5.5 for
     * light bodies, +9 for tiny ones and +4 for heavy ones, then is multiplied again as the
     * rotation error shrinks. Example: mass 1 gives 3.25 + 5.5 + 9 = 17.75, and with a 10° error
     * this is ×2.15 ≈ 38.2.
     */
    private static double angularDampingFactor(MassData massData, DragProfile profile, double rotationErrorMagnitude) {
        if (profile != DragProfile.CREATIVE) {
            return STANDARD_ANGULAR_DAMPING;
        }

        double mass = Math.max(1.0D, massData.getMass());
        double damping = CREATIVE_ANGULAR_DAMPING;

        if (mass <= CREATIVE_LIGHT_MASS_REFERENCE) {
            double lightRatio = 1.0D - Math.min(1.0D, (mass - 1.0D) / Math.max(1.0D, CREATIVE_LIGHT_MASS_REFERENCE - 1.0D));
            damping += lightRatio * 5.5D;
        }

        if (mass <= CREATIVE_TINY_MASS_REFERENCE) {
            double tinyRatio = 1.0D - Math.min(1.0D, (mass - 1.0D) / Math.max(1.0D, CREATIVE_TINY_MASS_REFERENCE - 1.0D));
            damping += tinyRatio * 9.0D;
        }

        if (mass >= CREATIVE_HEAVY_MASS_REFERENCE) {
            double heavyRatio = Math.min(1.0D, (mass - CREATIVE_HEAVY_MASS_REFERENCE) / CREATIVE_HEAVY_MASS_REFERENCE);
            damping += heavyRatio * 4.0D;
        }

        if (rotationErrorMagnitude < Math.toRadians(12.0D)) {
            damping *= 2.15D;
        } else if (rotationErrorMagnitude < Math.toRadians(24.0D)) {
            damping *= 1.65D;
        } else if (rotationErrorMagnitude < Math.toRadians(45.0D)) {
            damping *= 1.20D;
        }

        return damping;
    }

    /**
     * Creative gain is 12, reduced for light and tiny bodies and raised by up to 3.75 for heavy
     * ones, with a floor of 2.2. At mass 1 it would be 12 − 6.8 − 4 = 1.2, so the floor of 2.2 is
     * returned.
     */
    private static double rotationGainForProfile(MassData massData, DragProfile profile) {
        if (profile != DragProfile.CREATIVE) {
            return ROTATION_GAIN;
        }

        double mass = Math.max(1.0D, massData.getMass());
        double gain = CREATIVE_ROTATION_GAIN;

        if (mass <= CREATIVE_LIGHT_MASS_REFERENCE) {
            double lightRatio = 1.0D - Math.min(1.0D, (mass - 1.0D) / Math.max(1.0D, CREATIVE_LIGHT_MASS_REFERENCE - 1.0D));
            gain -= lightRatio * 6.8D;
        }

        if (mass <= CREATIVE_TINY_MASS_REFERENCE) {
            double tinyRatio = 1.0D - Math.min(1.0D, (mass - 1.0D) / Math.max(1.0D, CREATIVE_TINY_MASS_REFERENCE - 1.0D));
            gain -= tinyRatio * 4.0D;
        }

        if (mass >= CREATIVE_HEAVY_MASS_REFERENCE) {
            double heavyRatio = Math.min(1.0D, (mass - CREATIVE_HEAVY_MASS_REFERENCE) / (CREATIVE_HEAVY_MASS_REFERENCE * 1.5D));
            gain += heavyRatio * 3.75D;
        }

        return Math.max(2.2D, gain);
    }

    /**
     * For the standard gun the mass falloff and the strength factor pull in opposite directions.
     * At mass 0 the limit is 12 × 1 = 12; at mass 20 it is ≈ 5.59 × 6.03 ≈ 33.7.
     */
    private static double computeLinearAccelerationLimit(MassData massData, DragProfile profile) {
        if (profile == DragProfile.CREATIVE) {
            return CREATIVE_LINEAR_ACCELERATION;
        }

        return computeMassScaledAccelerationLimit(
                massData.getMass(),
                BASE_LINEAR_ACCELERATION,
                LINEAR_MASS_FALLOFF,
                LINEAR_ACCELERATION_EXPONENT,
                MIN_LINEAR_ACCELERATION
        ) * computeStrengthMultiplier(massData);
    }

    /**
     * Creative limit: 240, reduced for light and tiny bodies, raised by up to 180 for heavy ones,
     * and never below 18. Mass 1 gives 240 − 150 − 70 = 20, and mass 405 gives 420.
     */
    private static double computeAngularAccelerationLimit(MassData massData, DragProfile profile) {
        if (profile == DragProfile.CREATIVE) {
            double mass = Math.max(1.0D, massData.getMass());
            double limit = CREATIVE_ANGULAR_ACCELERATION;

            if (mass <= CREATIVE_LIGHT_MASS_REFERENCE) {
                double lightRatio = 1.0D - Math.min(1.0D, (mass - 1.0D) / Math.max(1.0D, CREATIVE_LIGHT_MASS_REFERENCE - 1.0D));
                limit -= lightRatio * 150.0D;
            }

            if (mass <= CREATIVE_TINY_MASS_REFERENCE) {
                double tinyRatio = 1.0D - Math.min(1.0D, (mass - 1.0D) / Math.max(1.0D, CREATIVE_TINY_MASS_REFERENCE - 1.0D));
                limit -= tinyRatio * 70.0D;
            }

            if (mass >= CREATIVE_HEAVY_MASS_REFERENCE) {
                double heavyRatio = Math.min(1.0D, (mass - CREATIVE_HEAVY_MASS_REFERENCE) / (CREATIVE_HEAVY_MASS_REFERENCE * 1.25D));
                limit += heavyRatio * 180.0D;
            }

            return Math.max(18.0D, limit);
        }

        return computeMassScaledAccelerationLimit(
                massData.getMass(),
                BASE_ANGULAR_ACCELERATION,
                ANGULAR_MASS_FALLOFF,
                ANGULAR_ACCELERATION_EXPONENT,
                MIN_ANGULAR_ACCELERATION
        ) * computeStrengthMultiplier(massData);
    }

    /**
     * With the standard gun, light bodies follow more loosely. At mass 0 the scale falls to its
     * floor of 0.22, giving a gain of 0.385. At mass 20 it is 1 − 1/2^1.1 ≈ 0.533, giving ≈ 0.93,
     * and it tends toward 1.75 as mass grows.
     */
    private static double computePositionGain(MassData massData, DragProfile profile) {
        if (profile == DragProfile.CREATIVE) {
            return CREATIVE_POSITION_GAIN;
        }

        double mass = Math.max(0.0D, massData.getMass());
        double massRatio = mass / LIGHT_MASS_GAIN_FALLOFF;
        double massFactor = 1.0D / Math.pow(1.0D + massRatio, LIGHT_MASS_GAIN_EXPONENT);
        double gainScale = Math.max(MIN_POSITION_GAIN_SCALE, 1.0D - massFactor);

        return POSITION_GAIN * gainScale;
    }

    private static double computeMaxLinearSpeed(DragProfile profile) {
        return profile == DragProfile.CREATIVE
                ? CREATIVE_MAX_LINEAR_SPEED
                : MAX_LINEAR_SPEED;
    }

    /**
     * Creative: 12, reduced for light and tiny bodies, and multiplied by a factor from 0.82 down
     * to 0.66 for heavy ones, never below 1.15. At mass 1, 12 − 7.5 − 3.5 = 1 is raised to 1.15.
     * At mass 360 the result is 12 × 0.66 = 7.92.
     */
    private static double computeMaxAngularSpeed(MassData massData, DragProfile profile) {
        if (profile != DragProfile.CREATIVE) {
            return MAX_ANGULAR_SPEED;
        }

        double mass = Math.max(1.0D, massData.getMass());
        double maxAngularSpeed = CREATIVE_MAX_ANGULAR_SPEED;

        if (mass <= CREATIVE_LIGHT_MASS_REFERENCE) {
            double lightRatio = 1.0D - Math.min(1.0D, (mass - 1.0D) / Math.max(1.0D, CREATIVE_LIGHT_MASS_REFERENCE - 1.0D));
            maxAngularSpeed -= lightRatio * 7.5D;
        }

        if (mass <= CREATIVE_TINY_MASS_REFERENCE) {
            double tinyRatio = 1.0D - Math.min(1.0D, (mass - 1.0D) / Math.max(1.0D, CREATIVE_TINY_MASS_REFERENCE - 1.0D));
            maxAngularSpeed -= tinyRatio * 3.5D;
        }

        if (mass >= CREATIVE_HEAVY_MASS_REFERENCE) {
            double heavyRatio = Math.min(1.0D, (mass - CREATIVE_HEAVY_MASS_REFERENCE) / CREATIVE_HEAVY_MASS_REFERENCE);
            maxAngularSpeed *= Mth.lerp((float) heavyRatio, 0.82F, 0.66F);
        }

        return Math.max(1.15D, maxAngularSpeed);
    }

    /**
     * Computes base / (1 + mass/falloff)^exponent, with negative mass treated as 0, and never
     * returns less than minAcceleration.
     */
    private static double computeMassScaledAccelerationLimit(
            double mass,
            double baseAcceleration,
            double massFalloff,
            double exponent,
            double minAcceleration
    ) {
        double massRatio = Math.max(0.0D, mass) / massFalloff;

        double scaledAcceleration = baseAcceleration / Math.pow(1.0D + massRatio, exponent);

        return Math.max(minAcceleration, scaledAcceleration);
    }

    /**
     * Gives 1 at mass 0 and rises toward 10. At mass 24 the ratio is 1, so the rise is 1 −
     * 1/2^1.35 ≈ 0.608 and the factor ≈ 6.47.
     */
    private static double computeStrengthMultiplier(MassData massData) {
        double mass = Math.max(0.0D, massData.getMass());
        double massRatio = mass / STRENGTH_RISE_MASS;
        double rise = 1.0D - (1.0D / Math.pow(1.0D + massRatio, STRENGTH_RISE_EXPONENT));

        return STRENGTH_MIN_MULTIPLIER + (STRENGTH_MAX_MULTIPLIER - STRENGTH_MIN_MULTIPLIER) * rise;
    }

    /**
     * Every profile has the minimum; only the standard gun is capped at the maximum.
     */
    private static double clampDistance(double distance, DragProfile profile) {
        double clampedDistance = Math.max(distance, MIN_DISTANCE);

        if (profile == DragProfile.CREATIVE) {
            return clampedDistance;
        }

        return Math.min(clampedDistance, STANDARD_MAX_DISTANCE);
    }

    /**
     * The main hand is checked before the off hand, and in each hand the creative gun is checked
     * before the standard one. Null means no gun is held.
     */
    private static DragProfile getHeldProfile(ServerPlayer player) {
        ItemStack mainHand = player.getMainHandItem();

        if (ModItems.isCreativeMagneticGun(mainHand)) {
            return DragProfile.CREATIVE;
        }

        if (mainHand.is(ModItems.MAGNETIC_GUN.get())) {
            return DragProfile.STANDARD;
        }

        ItemStack offHand = player.getOffhandItem();

        if (ModItems.isCreativeMagneticGun(offHand)) {
            return DragProfile.CREATIVE;
        }

        if (offHand.is(ModItems.MAGNETIC_GUN.get())) {
            return DragProfile.STANDARD;
        }

        return null;
    }

    /**
     * A smoothstep over the ramp: 2 ticks gives 0.156, 4 gives 0.5, and 8 or more gives 1. It
     * starts and ends with zero slope.
     */
    private static double startupFactor(long elapsedTicks) {
        double linear = Mth.clamp((float) (elapsedTicks / STARTUP_RAMP_TICKS), 0.0F, 1.0F);
        return linear * linear * (3.0D - 2.0D * linear);
    }

    /**
     * Damages the standard gun in the main hand if one is there; otherwise it tries the off hand.
     */
    private static boolean damageStandardGun(ServerPlayer player) {
        if (player.getMainHandItem().is(ModItems.MAGNETIC_GUN.get())) {
            return damageGunInHand(player, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        }

        return damageGunInHand(player, player.getOffhandItem(), InteractionHand.OFF_HAND);
    }

    /**
     * Returns true only when the stack is empty after losing one point, meaning the gun has
     * broken. A stack that is not a standard gun is left alone and returns false.
     */
    private static boolean damageGunInHand(ServerPlayer player, ItemStack stack, InteractionHand hand) {
        if (!stack.is(ModItems.MAGNETIC_GUN.get())) {
            return false;
        }

        stack.hurtAndBreak(1, player, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        return stack.isEmpty();
    }

    private static void removeExternalLock(ServerLevel level, ServerSubLevel serverSubLevel) {
        invokeExternalLockHandler(level, "removeLock", new Object[]{serverSubLevel});
    }

    /**
     * Reads false when the handler is missing, the call fails, or it returns anything other than
     * Boolean true.
     */
    private static boolean isExternallyLocked(ServerLevel level, ServerSubLevel serverSubLevel) {
        Object result = invokeExternalLockHandler(level, "isLocked", new Object[]{serverSubLevel});
        return result instanceof Boolean locked && locked;
    }

    private static void toggleExternalLock(ServerLevel level, UUID subLevelId) {
        invokeExternalLockHandler(level, "toggleLock", new Object[]{subLevelId});
    }

    // Optional integration with the physics staff lock handler; returns null when it is unavailable.
    private static Object invokeExternalLockHandler(ServerLevel level, String methodName, Object[] args) {
        // The handler is looked up again on every call. The first public method whose name and
        // argument count match is invoked, and parameter types are not checked. Any Throwable,
        // including one thrown inside the invoked method, gives null.
        try {
            Class<?> handlerClass = Class.forName("dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler");
            Method getMethod = handlerClass.getMethod("get", ServerLevel.class);
            Object handler = getMethod.invoke(null, level);

            for (Method method : handlerClass.getMethods()) {
                if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) {
                    continue;
                }

                return method.invoke(handler, args);
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * Chosen from the held item when a drag starts; it must still match the held item on every
     * tick.
     */
    private enum DragProfile {
        STANDARD,
        CREATIVE
    }

    /**
     * Per-player drag state. The identity fields, grab point, start time and profile stay fixed.
     * The distance, ideal orientation and yaw/pitch baseline are changed by the handlers and by
     * the tick loop.
     */
    private static final class ActiveDrag {
        private final UUID playerId;
        private final String dimensionId;
        private final UUID subLevelId;
        /**
         * Stored in the body's local frame; it is turned back into a world point from the body's
         * current pose on every tick.
         */
        private final Vector3d localGrabPoint;
        private final long startGameTime;
        private final DragProfile profile;
        private float lastPlayerYaw;
        private float lastPlayerPitch;
        private double distance;
        /**
         * Starts as the body's orientation when the drag began and is rotated each tick by the
         * player's view change.
         */
        private Quaterniond idealOrientation;

        private ActiveDrag(
                UUID playerId,
                String dimensionId,
                UUID subLevelId,
                Vector3d localGrabPoint,
                double distance,
                Quaterniond idealOrientation,
                long startGameTime,
                DragProfile profile,
                float lastPlayerYaw,
                float lastPlayerPitch
        ) {
            this.playerId = playerId;
            this.dimensionId = dimensionId;
            this.subLevelId = subLevelId;
            this.localGrabPoint = localGrabPoint;
            this.startGameTime = startGameTime;
            this.profile = profile;
            this.lastPlayerYaw = lastPlayerYaw;
            this.lastPlayerPitch = lastPlayerPitch;
            this.distance = distance;
            this.idealOrientation = idealOrientation;
        }
    }
}
