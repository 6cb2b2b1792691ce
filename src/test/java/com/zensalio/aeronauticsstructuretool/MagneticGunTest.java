/*
 * Drives the magnetic gun, the sub-level resize and the collision toggle through their network
 * payloads. Each test gets a fresh TestWorld, which is closed afterwards. Results are judged from
 * the physics state: a sub-level's centre of mass, its linear velocity and its pose. Most gun
 * tests follow one pattern: place a row of blocks ahead of the player, hold a gun, send a start
 * payload, tick, then check the position, the item damage or, through assertFreeFalls, that the
 * drag has ended.
 */
package com.zensalio.aeronauticsstructuretool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import host.ExampleHost;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The magnetic gun, resize and collision toggle, driven through their payloads. */
class MagneticGunTest {
    /** Velocity one physics step of gravity adds. */
    private static final double GRAVITY_STEP = 9.81 / 20.0;

    @TempDir
    Path tempDir;
    TestWorld world;
    ServerPlayer player;

    @BeforeEach
    void boot() throws Exception {
        world = new TestWorld(tempDir);
        player = world.player;
        // The helpers and the expected coordinates assume the player stands at x 0, z 0.
        player.setPos(0.0, 64.0, 0.0);
    }

    @AfterEach
    void shutDown() {
        world.close();
    }

    // --- helpers ---

    private static ItemStack gun() {
        return new ItemStack(ModItems.MAGNETIC_GUN.get());
    }

    private static ItemStack creativeGun() {
        return new ItemStack(ModItems.CREATIVE_MAGNETIC_GUN.get());
    }

    private void hold(ItemStack main, ItemStack off) {
        player.setItemInHand(InteractionHand.MAIN_HAND, main);
        player.setItemInHand(InteractionHand.OFF_HAND, off);
    }

    /** A row of blocks whose centre of mass sits straight ahead of the eyes (yaw 0 looks along +z). */
    private ServerSubLevel ahead(double z, int blocks) {
        // Offsetting by half the row length and half a block centres the row on x 0, at eye height
        // and on the given z. For 3 blocks at z 8 the row starts at x -1.5, z 7.5.
        return world.subLevel(-blocks / 2.0, player.getEyePosition().y - 0.5, z - 0.5, blocks);
    }

    private static Vector3d com(ServerSubLevel subLevel) {
        // The logical pose maps the centre of mass from the mass tracker into world coordinates.
        return subLevel.logicalPose().transformPosition(subLevel.getMassTracker().getCenterOfMass(), new Vector3d());
    }

    private Vector3d target(double distance) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // The point that lies the given distance from the eyes along the look direction, where a
        // grab at that distance should settle.
        return new Vector3d(eye.x + look.x * distance, eye.y + look.y * distance, eye.z + look.z * distance);
    }

    private PhysicsPipeline pipeline() {
        return world.container().physicsSystem().getPipeline();
    }

    private Vector3d velocity(ServerSubLevel subLevel) {
        return pipeline().getLinearVelocity(subLevel, new Vector3d());
    }

    /** Grabs the sub-level at its centre of mass, as the client does. */
    private void grab(ServerSubLevel subLevel, double distance) {
        grab(subLevel.getUniqueId(), com(subLevel), distance);
    }

    private static void grab(UUID id, Vector3d hit, double distance) {
        PacketDistributor.sendToServer(new MagneticGunStartPayload(id, hit.x, hit.y, hit.z, distance, 0.0, 0.0, -1.0));
    }

    /** No drag acts any more: the next steps are pure free fall. */
    private void assertFreeFalls(ServerSubLevel subLevel) {
        double before = velocity(subLevel).y;
        world.tick(5);
        // Five steps of pure gravity lower the vertical velocity by exactly five gravity steps.
        // Any pull still acting would move it by more than 1e-9.
        assertEquals(before - 5 * GRAVITY_STEP, velocity(subLevel).y, 1e-9, "still dragged");
    }

    private static void assertNear(Vector3d expected, ServerSubLevel subLevel, double tolerance) {
        Vector3d at = com(subLevel);
        assertTrue(at.distance(expected) < tolerance, "at " + at + ", expected " + expected);
    }

    // --- magnetic gun ---

    @Test
    void dragPushesTheSubLevelToTheGrabPointAndSettlesThere() {
        hold(gun(), ItemStack.EMPTY);
        ServerSubLevel subLevel = ahead(8.0, 3);
        grab(subLevel, 5.0);
        double z = com(subLevel).z;
        // The row starts 3 blocks beyond the target, so each of the first ten steps must bring its
        // centre of mass nearer the player.
        for (int step = 0; step < 10; step++) {
            world.tick(1);
            assertTrue(com(subLevel).z < z, "step " + step + " did not push toward the player");
            z = com(subLevel).z;
        }
        world.tick(250);
        // The standard gun does not cancel gravity, so it hangs a little below the point.
        assertNear(target(5.0), subLevel, 1.0);
        // Along z the hold is checked far more tightly than the full position, since the sag only
        // lowers the row.
        assertEquals(5.0, com(subLevel).z, 0.05);
        assertTrue(velocity(subLevel).length() < 0.05, "still moving " + velocity(subLevel));
    }

    @Test
    void turningThePlayerTurnsTheSubLevel() {
        hold(gun(), ItemStack.EMPTY);
        ServerSubLevel subLevel = ahead(5.5, 3);
        grab(subLevel, 5.0);
        world.tick(200);
        player.setYRot(90.0F); // now looking along -x
        world.tick(400);
        Vector3d at = com(subLevel);
        // Five blocks along -x from the player at the origin.
        assertEquals(-5.0, at.x, 0.05);
        assertEquals(0.0, at.z, 0.05);
        // The row along +x swings with the player, a quarter turn about the vertical.
        Vector3d row = subLevel.logicalPose().transformNormal(new Vector3d(1, 0, 0), new Vector3d());
        assertTrue(row.z > 0.99, "row points " + row);
    }

    @Test
    void standardGunWearsOneDurabilityPerStepAndTheDragEndsWhenItBreaks() {
        ItemStack gun = gun();
        // Leaves five uses. Three ticks wear three, reaching max damage minus 2, and two more
        // break the stack.
        gun.hurtAndBreak(gun.getMaxDamage() - 5, player, EquipmentSlot.MAINHAND);
        hold(gun, ItemStack.EMPTY);
        ServerSubLevel subLevel = ahead(6.0, 3);
        grab(subLevel, 5.0);
        world.tick(3);
        assertEquals(gun.getMaxDamage() - 2, gun.getDamageValue());
        world.tick(2);
        assertTrue(player.getMainHandItem().isEmpty());
        assertFreeFalls(subLevel);
    }

    @Test
    void creativeGunCancelsGravity() {
        hold(creativeGun(), ItemStack.EMPTY);
        ServerSubLevel subLevel = ahead(7.0, 3);
        grab(subLevel, 5.0);
        world.tick(200);
        // Held at the point itself; without the gravity cancel it would hang about 0.13 lower.
        assertNear(target(5.0), subLevel, 0.06);
    }

    @Test
    void stopPayloadEndsTheDrag() {
        hold(gun(), ItemStack.EMPTY);
        ServerSubLevel subLevel = ahead(6.0, 3);
        grab(subLevel, 5.0);
        world.tick(5);
        PacketDistributor.sendToServer(new MagneticGunStopPayload());
        assertFreeFalls(subLevel);
    }

    @Test
    void loggingOutEndsTheDragEvenIfThePlayerComesBack() {
        hold(gun(), ItemStack.EMPTY);
        ServerSubLevel subLevel = ahead(6.0, 3);
        grab(subLevel, 5.0);
        world.tick(5);
        // The player logs in again under the same name and takes up a gun, and the old drag must
        // not resume.
        world.server.getPlayerList().remove(player);
        player = ExampleHost.logIn(world.server, "Tester");
        player.setPos(0.0, 64.0, 0.0);
        hold(gun(), ItemStack.EMPTY);
        assertFreeFalls(subLevel);
    }

    @Test
    void gunLeavingBothHandsEndsTheDrag() {
        hold(gun(), ItemStack.EMPTY);
        ServerSubLevel subLevel = ahead(6.0, 3);
        grab(subLevel, 5.0);
        world.tick(5);
        hold(ItemStack.EMPTY, ItemStack.EMPTY);
        // One tick with empty hands is enough to end the drag, and taking the gun back does not
        // revive it.
        world.tick(1);
        hold(gun(), ItemStack.EMPTY);
        assertFreeFalls(subLevel);
    }

    @Test
    void adjustDistanceStepsByThreeQuartersDownToTheMinimum() {
        hold(gun(), ItemStack.EMPTY);
        ServerSubLevel subLevel = ahead(4.5, 3);
        grab(subLevel, 4.0);
        world.tick(20);
        // Whatever the amount asked, one call moves the hold distance by 0.75, so 4.0 becomes
        // 3.25.
        MagneticGunServerController.adjustDistance(player, -5.0);
        world.tick(250);
        assertEquals(3.25, com(subLevel).z, 0.05);
        // The first call goes from 3.25 to 2.5 and the second stays at 2.5, the minimum.
        MagneticGunServerController.adjustDistance(player, -1.0);
        MagneticGunServerController.adjustDistance(player, -1.0);
        world.tick(250);
        assertEquals(2.5, com(subLevel).z, 0.05);
    }

    @Test
    void freezingWithTheCreativeGunEndsTheDragWithoutThePhysicsStaff() {
        hold(creativeGun(), ItemStack.EMPTY);
        ServerSubLevel subLevel = ahead(6.0, 3);
        grab(subLevel, 5.0);
        world.tick(5);
        // Freezing with the creative gun releases the drag at once, leaving only gravity.
        MagneticGunServerController.setFrozen(player, true);
        assertFreeFalls(subLevel);
    }

    @Test
    void startWithoutAGunOrForAnUnknownSubLevelDoesNothing() {
        ServerSubLevel subLevel = ahead(6.0, 3);
        Vector3d before = com(subLevel);
        hold(ItemStack.EMPTY, ItemStack.EMPTY);
        // With both hands empty, the first start payload is ignored. The second names a random id
        // that belongs to no sub-level.
        grab(subLevel, 5.0);
        ItemStack gun = gun();
        hold(gun, ItemStack.EMPTY);
        grab(UUID.randomUUID(), before, 5.0);
        world.tick(10);
        // Exact equality: the sub-level must not have moved at all, and the gun took no wear.
        assertEquals(before, com(subLevel));
        assertEquals(0, gun.getDamageValue());
    }

    // --- resize and collision toggle ---

    @Test
    void resizeScalesTheClickedSubLevelWithAFloor() {
        ServerSubLevel subLevel = world.subLevel(0.0, 70.0, 0.0, 2);
        ServerSubLevel other = world.subLevel(10.0, 70.0, 0.0, 2);
        BlockPos clicked = subLevel.getPlot().getCenterBlock();
        // The payload names a block of the plot, and 200 percent gives scale 2.
        PacketDistributor.sendToServer(new ResizeSubLevelPayload(clicked, 200));
        assertEquals(new Vector3d(2.0, 2.0, 2.0), subLevel.logicalPose().scale());
        // 10 percent would be 0.1, but the scale stops at the 0.25 floor.
        PacketDistributor.sendToServer(new ResizeSubLevelPayload(clicked, 10));
        assertEquals(new Vector3d(0.25, 0.25, 0.25), subLevel.logicalPose().scale());
        // A block outside the sub-level leaves its scale alone, and the other sub-level stays at
        // 1.
        PacketDistributor.sendToServer(new ResizeSubLevelPayload(new BlockPos(0, 64, 0), 300));
        assertEquals(new Vector3d(0.25, 0.25, 0.25), subLevel.logicalPose().scale());
        assertEquals(new Vector3d(1.0, 1.0, 1.0), other.logicalPose().scale());
    }

    @Test
    void collisionTogglePayloadSwitchesCollisionOffAndOn() {
        ServerSubLevel subLevel = world.subLevel(0.0, 70.0, 0.0, 2);
        ToggleSubLevelCollisionPayload toggle = new ToggleSubLevelCollisionPayload(subLevel.getPlot().getCenterBlock());
        // The same payload flips the state each time it arrives, and the physics pipeline follows
        // it.
        PacketDistributor.sendToServer(toggle);
        assertTrue(SubLevelCollisionToggleManager.isCollisionDisabled(subLevel));
        assertFalse(pipeline().isCollisionEnabled(subLevel));
        PacketDistributor.sendToServer(toggle);
        assertFalse(SubLevelCollisionToggleManager.isCollisionDisabled(subLevel));
        assertTrue(pipeline().isCollisionEnabled(subLevel));

        // The third toggle turns collision off before the restart. Afterwards both the pipeline
        // and the toggle state start with collision on, so the next toggle turns it off again.
        PacketDistributor.sendToServer(toggle);
        world.restart(); // the new server's physics has collision on, and so does the toggle state
        ServerSubLevel restored = (ServerSubLevel) world.container().getSubLevel(subLevel.getUniqueId());
        assertFalse(SubLevelCollisionToggleManager.isCollisionDisabled(restored));
        PacketDistributor.sendToServer(toggle);
        assertFalse(pipeline().isCollisionEnabled(restored));
    }

    // --- rules ---

    @Test
    void startDistanceIsHeldTo30ForTheStandardGunOnly() {
        hold(gun(), ItemStack.EMPTY);
        ServerSubLevel standard = ahead(31.0, 3);
        // Asked for 100, the standard gun holds the row at 30, while the creative gun reaches the
        // full 100.
        grab(standard, 100.0);
        world.tick(300);
        assertEquals(30.0, com(standard).z, 0.05);
        // Ends the first drag before the creative grab.
        PacketDistributor.sendToServer(new MagneticGunStopPayload());

        hold(creativeGun(), ItemStack.EMPTY);
        ServerSubLevel creative = ahead(99.0, 3);
        grab(creative, 100.0);
        world.tick(200);
        assertNear(target(100.0), creative, 0.06);
    }

    @Test
    void heldProfileGoesByHandThenCreativeFirst() {
        ServerSubLevel subLevel = ahead(6.0, 3);
        ItemStack[][] cases = {
                {gun(), creativeGun()},      // main hand wins: standard, main gun wears
                {ItemStack.EMPTY, gun()},    // off hand alone: standard, off gun wears
                {creativeGun(), gun()},      // creative in main: nothing wears
        };
        // One step wears one point, so three ticks put damage 3 on the gun that drives the drag
        // and leave the other at 0.
        int[][] expectedDamage = {{3, 0}, {0, 3}, {0, 0}};
        // The same sub-level is grabbed in each round, and the stop payload ends each drag before
        // the next pair of stacks is held.
        for (int i = 0; i < cases.length; i++) {
            hold(cases[i][0], cases[i][1]);
            grab(subLevel, 5.0);
            world.tick(3);
            PacketDistributor.sendToServer(new MagneticGunStopPayload());
            assertEquals(expectedDamage[i][0], cases[i][0].getDamageValue(), "case " + i + " main");
            assertEquals(expectedDamage[i][1], cases[i][1].getDamageValue(), "case " + i + " off");
        }
    }

    @Test
    void startupRampPushesLessOnEarlySteps() {
        hold(gun(), ItemStack.EMPTY);
        // The row starts twenty blocks beyond the target, so it is still speeding up over the
        // first steps. Speed is taken along -z, toward the player.
        ServerSubLevel subLevel = ahead(25.0, 3);
        grab(subLevel, 5.0);
        double previousSpeed = 0.0;
        double previousGain = 0.0;
        for (int step = 0; step < 4; step++) {
            world.tick(1);
            double speed = -velocity(subLevel).z;
            // Each step must add more speed than the one before, so the push grows during
            // start-up. The first step only has to push at all.
            assertTrue(speed - previousSpeed > previousGain, "step " + step + " pushed no more than the one before");
            previousGain = speed - previousSpeed;
            previousSpeed = speed;
        }
    }
}
