/*
 * Tests the toolgun constraint features on a TestWorld. Welds made through
 * SubLevelConstraintHelper.weldAtWorldPoint are listed per sub-level by ToolgunConstraintTracker
 * and mirrored to the client as visuals. They are kept in saved data, restored after a restart
 * with a delay and a retry limit, and rebuilt under the same id when a simple weld or translate
 * moves a sub-level or its chunk set changes. The disconnect payload removes them, and blueprints
 * remap their points. The helpers weld at the midpoint of two clicks and compare points and
 * rotations within small tolerances.
 */
package com.zensalio.aeronauticsstructuretool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.zensalio.aeronauticsstructuretool.ToolgunConstraintTracker.TrackedConstraint;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraint;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import host.ExampleHost;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolgunConstraintsTest {
    /**
     * Each test gets a new directory; restart reuses the same one, so the saved constraint file
     * survives it.
     */
    @TempDir
    Path dir;

    @Test
    void weldIsLiveListedForBothAndItsVisualsReachThePlayer() throws Exception {
        try (TestWorld w = new TestWorld(dir)) {
            // Clears earlier visuals so that only the one sent for this weld is counted.
            ClientStructureToolHandler.setConstraintVisuals(List.of());
            ServerSubLevel a = w.subLevel(0, 100, 0, 2);
            ServerSubLevel b = w.subLevel(2, 100, 0, 2);
            TrackedConstraint weld = weld(w, a, b, ConnectionMode.BEARING);
            assertTrue(weld.handle().isValid());
            assertEquals(List.of(weld), ToolgunConstraintTracker.getConstraintsForSubLevel(b.getUniqueId()));
            var visuals = ClientStructureToolHandler.getConstraintVisuals();
            assertEquals(1, visuals.size());
            var visual = visuals.get(0);
            assertEquals(List.of(a.getUniqueId(), b.getUniqueId(), ConnectionMode.BEARING),
                    List.of(visual.firstSubLevelId(), visual.secondSubLevelId(), visual.connectionMode()));
            // Display points are the clicked block centres, while the second constraint point
            // matches the tracked weld's anchor.
            near(local(a, 0.5, 0.5, 0.5), visual.firstDisplayLocalPoint());
            near(local(b, 0.5, 0.5, 0.5), visual.secondDisplayLocalPoint());
            near(weld.secondLocalPoint(), visual.secondConstraintLocalPoint());
            // The axis given to the weld, world +y, comes back unchanged because a is not rotated.
            near(new Vector3d(0, 1, 0), visual.firstAxisLocal());
        }
    }

    @Test
    void simpleWeldPlacesTheChildOnTheParentRebuildsItsConstraintsAndWelds() throws Exception {
        try (TestWorld w = new TestWorld(dir)) {
            ServerSubLevel parent = w.subLevel(0, 100, 0, 2);
            ServerSubLevel child = w.subLevel(10, 100, 10, 2);
            ServerSubLevel other = w.subLevel(10, 100, 15, 1);
            parent.logicalPose().orientation().rotationZ(Math.PI / 2);
            TrackedConstraint before = weld(w, child, other, ConnectionMode.FIXED);
            Vector3d childPoint = local(child, 0.5, 0.5, 0.5);
            Vector3d parentPoint = local(parent, 1.5, 0.5, 0.5);
            Quaterniond turn = new Quaterniond().rotationY(Math.PI / 2);
            ToolgunSimpleWeldManager.apply(w.level, child.getUniqueId(), parent.getUniqueId(), childPoint, parentPoint, turn, new Vector3d(1, 0, 0));

            // The child's new orientation is the parent's orientation followed by the requested
            // turn.
            sameRotation(new Quaterniond(parent.logicalPose().orientation()).mul(turn), child.logicalPose().orientation());
            // The child's point ends one block above the parent's point in world y.
            near(world(parent, parentPoint).add(0, 1, 0), world(child, childPoint));
            List<TrackedConstraint> constraints = ToolgunConstraintTracker.getConstraintsForSubLevel(child.getUniqueId());
            // Two constraints: the child's earlier weld rebuilt first, then the new
            // parent-to-child weld.
            assertEquals(2, constraints.size());
            TrackedConstraint rebuilt = constraints.get(0);
            assertEquals(before.constraintId(), rebuilt.constraintId());
            // The rebuilt weld keeps its id but gets a new handle; the old handle is invalid.
            assertTrue(!before.handle().isValid() && rebuilt.handle().isValid());
            holdsCurrentPose(w, rebuilt);
            TrackedConstraint weld = constraints.get(1);
            assertEquals(List.of(parent.getUniqueId(), child.getUniqueId(), ConnectionMode.FIXED),
                    List.of(weld.firstSubLevelId(), weld.secondSubLevelId(), weld.connectionMode()));
            holdsCurrentPose(w, weld);

            // Welding a sub-level to itself and naming an unknown child both fail with IOException
            // before anything moves.
            IOException self = assertThrows(IOException.class, () -> ToolgunSimpleWeldManager.apply(w.level,
                    parent.getUniqueId(), parent.getUniqueId(), childPoint, parentPoint, turn, new Vector3d()));
            assertEquals("cannot weld the same structure", self.getMessage());
            IOException missing = assertThrows(IOException.class, () -> ToolgunSimpleWeldManager.apply(w.level,
                    UUID.randomUUID(), parent.getUniqueId(), childPoint, parentPoint, turn, new Vector3d()));
            assertEquals("missing sublevel", missing.getMessage());
        }
    }

    @Test
    void translateMovesThePivotAlongTheLocalAxisOnlyWhenConfirmed() throws Exception {
        try (TestWorld w = new TestWorld(dir)) {
            ServerSubLevel s = w.subLevel(0, 100, 0, 2);
            ServerSubLevel o = w.subLevel(0, 100, 5, 1);
            s.logicalPose().orientation().rotationY(Math.PI / 2);
            TrackedConstraint before = weld(w, s, o, ConnectionMode.FIXED);
            UUID player = w.player.getUUID();
            Vector3d pivot = local(s, 0.5, 0.5, 0.5);
            Vector3d start = world(s, pivot);

            ToolgunTranslateManager.begin(w.level, player, s.getUniqueId(), pivot);
            ToolgunTranslateManager.adjust(w.level, player, RotationAxisMode.X, 0.5);
            ToolgunTranslateManager.finish(w.level, player, false);
            near(start, world(s, pivot));
            assertSame(before.handle(), only(s).handle());
            // The unconfirmed finish ended the session, so a further adjust has no session to act
            // on.
            assertThrows(IOException.class, () -> ToolgunTranslateManager.adjust(w.level, player, RotationAxisMode.X, 0.5));

            ToolgunTranslateManager.begin(w.level, player, s.getUniqueId(), pivot);
            ToolgunTranslateManager.adjust(w.level, player, RotationAxisMode.X, 0.5);
            ToolgunTranslateManager.adjust(w.level, player, RotationAxisMode.X, 0.5);
            ToolgunTranslateManager.finish(w.level, player, true);
            // Two steps of 0.5 add up to one block along s's local x, which after the y turn
            // points to world -z.
            near(start.add(s.logicalPose().orientation().transform(new Vector3d(1, 0, 0))), world(s, pivot));
            TrackedConstraint rebuilt = only(s);
            assertEquals(before.constraintId(), rebuilt.constraintId());
            assertTrue(!before.handle().isValid() && rebuilt.handle().isValid());
            holdsCurrentPose(w, rebuilt);
        }
    }

    @Test
    void translateSessionEndsOnLogoutAndOnLevelUnload() throws Exception {
        try (TestWorld w = new TestWorld(dir)) {
            ServerSubLevel s = w.subLevel(0, 100, 0, 1);
            UUID player = w.player.getUUID();
            ToolgunTranslateManager.begin(w.level, player, s.getUniqueId(), local(s, 0, 0, 0));
            w.server.getPlayerList().remove(w.player);
            assertThrows(IOException.class, () -> ToolgunTranslateManager.adjust(w.level, player, RotationAxisMode.Y, 1));
            ToolgunTranslateManager.begin(w.level, player, s.getUniqueId(), local(s, 0, 0, 0));
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(w.level));
            assertThrows(IOException.class, () -> ToolgunTranslateManager.adjust(w.level, player, RotationAxisMode.Y, 1));
        }
    }

    @Test
    void disconnectPayloadRemovesTheWeldFromTrackerSavedDataAndVisuals() throws Exception {
        try (TestWorld w = new TestWorld(dir)) {
            ServerSubLevel a = w.subLevel(0, 100, 0, 2);
            ServerSubLevel b = w.subLevel(2, 100, 0, 2);
            TrackedConstraint weld = weld(w, a, b, ConnectionMode.FIXED);
            PacketDistributor.sendToServer(new DisconnectSubLevelPayload(a.getPlot().getCenterBlock().offset(1, 0, 0)));
            assertTrue(!weld.handle().isValid() && ToolgunConstraintTracker.getConstraintsForSubLevel(b.getUniqueId()).isEmpty());
            assertEquals(List.of(), ClientStructureToolHandler.getConstraintVisuals());
            w.restart();
            w.tick(20);
            assertEquals(List.of(), ToolgunConstraintTracker.getConstraintsForSubLevel(a.getUniqueId()));
        }
    }

    @Test
    void restartRestoresTheWeldAfterTheDelayAndLoginSendsIt() throws Exception {
        try (TestWorld w = new TestWorld(dir)) {
            ServerSubLevel a = w.subLevel(0, 100, 0, 2);
            ServerSubLevel b = w.subLevel(2, 100, 0, 2);
            TrackedConstraint weld = weld(w, a, b, ConnectionMode.FIXED);
            w.restart();
            w.tick(4);
            assertEquals(List.of(), ToolgunConstraintTracker.getConstraintsForSubLevel(a.getUniqueId()));
            w.tick(1);
            TrackedConstraint restored = only(a);
            assertEquals(weld.constraintId(), restored.constraintId());
            PhysicsConstraint handle = (PhysicsConstraint) restored.handle();
            assertSame(w.container().getSubLevel(a.getUniqueId()), handle.getFirst());
            assertSame(w.container().getSubLevel(b.getUniqueId()), handle.getSecond());

            ClientStructureToolHandler.setConstraintVisuals(List.of());
            w.server.getPlayerList().remove(w.player);
            ExampleHost.logIn(w.server, "Tester");
            assertEquals(weld.constraintId(), only(a).constraintId());
            assertEquals(1, ClientStructureToolHandler.getConstraintVisuals().size());
        }
    }

    @Test
    void aChangedChunkSetRebuildsTheSubLevelsConstraints() throws Exception {
        try (TestWorld w = new TestWorld(dir)) {
            ServerSubLevel a = w.subLevel(0, 100, 0, 2);
            ServerSubLevel b = w.subLevel(2, 100, 0, 2);
            TrackedConstraint weld = weld(w, a, b, ConnectionMode.FIXED);
            // Lets the world settle for two ticks before changing a's plot.
            w.tick(2);
            // A block 16 east of the centre always falls in another chunk column, so a's chunk set
            // changes and its weld must be rebuilt with the same id.
            w.level.setBlock(a.getPlot().getCenterBlock().offset(16, 0, 0), TestWorld.STONE.defaultBlockState(), 3);
            w.tick(20);
            TrackedConstraint rebuilt = only(a);
            assertEquals(weld.constraintId(), rebuilt.constraintId());
            assertTrue(!weld.handle().isValid() && rebuilt.handle().isValid());
        }
    }

    @Test
    void restoreGivesUpAfterThirtyAttempts() throws Exception {
        try (TestWorld w = new TestWorld(dir); LogCapture log = new LogCapture()) {
            ServerSubLevel a = w.subLevel(0, 100, 0, 2);
            ServerSubLevel b = w.subLevel(2, 100, 0, 2);
            weld(w, a, b, ConnectionMode.FIXED);
            w.container().removeSubLevel(a, SubLevelRemovalReason.REMOVED);
            w.container().removeSubLevel(b, SubLevelRemovalReason.REMOVED);
            w.tick(400);
            assertEquals(30, log.count("unresolved in minecraft:overworld"));
            assertEquals(1, log.count("Stopped retrying toolgun constraint restore in minecraft:overworld after 30 attempts"));
        }
    }

    @Test
    void savedDataKeepsEveryFieldOfBearingAndFixedWelds() throws Exception {
        try (TestWorld w = new TestWorld(dir)) {
            ServerSubLevel a = w.subLevel(0, 100, 0, 2);
            ServerSubLevel b = w.subLevel(0, 100, 20, 2);
            ServerSubLevel c = w.subLevel(0, 100, 40, 2);
            // The small turn on c gives the fixed weld a non-identity relative orientation, so a
            // dropped orientation would fail the comparison.
            c.logicalPose().orientation().rotationY(0.3);
            TrackedConstraint bearing = weld(w, a, b, ConnectionMode.BEARING);
            TrackedConstraint fixed = weld(w, b, c, ConnectionMode.FIXED);
            // The bearing's second id no longer matches: only its saved world point can find b again.
            w.server.stopServer();
            // The tracker's saved data file inside the world folder, read and written as
            // compressed NBT.
            Path file = w.gameDir.resolve("world/data/create_aeronautics_toolgun_constraints.dat");
            CompoundTag root;
            try (InputStream in = Files.newInputStream(file)) {
                root = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
            }
            root.getCompound("data").getList("toolgun_constraints", Tag.TAG_COMPOUND).getCompound(0).putUUID("second_sublevel", UUID.randomUUID());
            try (OutputStream out = Files.newOutputStream(file)) {
                NbtIo.writeCompressed(root, out);
            }
            w.restart();
            // Moved before the restore: the plot-local points, not the world points, must place the anchors.
            w.container().getSubLevel(c.getUniqueId()).logicalPose().position().add(3, 0, 0);
            w.tick(5);
            // Both welds touch b, and they come back in creation order: bearing first, then fixed.
            List<TrackedConstraint> restored = ToolgunConstraintTracker.getConstraintsForSubLevel(b.getUniqueId());
            assertEquals(2, restored.size());
            sameFields(bearing, restored.get(0));
            sameFields(fixed, restored.get(1));
            // A fixed weld stores no axes, and they stay null after the restore.
            assertNull(restored.get(1).firstAxisLocal());
            assertNull(restored.get(1).secondAxisLocal());
        }
    }

    @Test
    void blueprintKeepsWeldPointsAtTheSamePlaceInTheNewPlots() throws Exception {
        try (TestWorld w = new TestWorld(dir)) {
            ServerSubLevel a = w.subLevel(0, 100, 0, 2);
            ServerSubLevel b = w.subLevel(2, 100, 0, 2);
            TrackedConstraint weld = weld(w, a, b, ConnectionMode.BEARING);
            byte[] bytes = SubLevelFileStore.capture(w.level, a.getUniqueId(), "pair").fileContents();
            SubLevelFileStore.load(w.level, new BlockPos(0, 64, 50), Direction.UP, "pair", bytes);
            List<ServerSubLevel> all = w.container().getAllSubLevels();
            assertEquals(4, all.size());
            // The loaded copies follow the two originals in the container list, root first.
            ServerSubLevel newA = all.get(2);
            ServerSubLevel newB = all.get(3);
            TrackedConstraint loaded = only(newA);
            assertEquals(List.of(newA.getUniqueId(), newB.getUniqueId()), List.of(loaded.firstSubLevelId(), loaded.secondSubLevelId()));
            near(inPlot(a, weld.firstLocalPoint()), inPlot(newA, loaded.firstLocalPoint()));
            near(inPlot(b, weld.secondLocalPoint()), inPlot(newB, loaded.secondLocalPoint()));
            near(inPlot(a, weld.firstDisplayLocalPoint()), inPlot(newA, loaded.firstDisplayLocalPoint()));
            near(inPlot(b, weld.secondDisplayLocalPoint()), inPlot(newB, loaded.secondDisplayLocalPoint()));
        }
    }

    /**
     * Clicks at the centre of each sub-level's first block and welds at their midpoint with a +y
     * axis, then returns the newest constraint tracked for the first sub-level.
     */
    private static TrackedConstraint weld(TestWorld w, ServerSubLevel first, ServerSubLevel second, ConnectionMode mode) {
        Vector3d firstClick = world(first, local(first, 0.5, 0.5, 0.5));
        Vector3d secondClick = world(second, local(second, 0.5, 0.5, 0.5));
        // For a at x 0 and b at x 2, the clicks are at world x 0.5 and 2.5 and the weld point is
        // at x 1.5.
        Vector3d point = new Vector3d(firstClick).add(secondClick).mul(0.5);
        SubLevelConstraintHelper.weldAtWorldPoint(w.level, first, second, point, firstClick, secondClick, new Vector3d(0, 1, 0), mode);
        List<TrackedConstraint> found = ToolgunConstraintTracker.getConstraintsForSubLevel(first.getUniqueId());
        TrackedConstraint last = found.get(found.size() - 1);
        assertEquals(second.getUniqueId(), last.secondSubLevelId());
        return last;
    }

    /**
     * Fails with the found list in the message unless exactly one constraint is tracked for the
     * sub-level.
     */
    private static TrackedConstraint only(ServerSubLevel subLevel) {
        List<TrackedConstraint> found = ToolgunConstraintTracker.getConstraintsForSubLevel(subLevel.getUniqueId());
        assertEquals(1, found.size(), found::toString);
        return found.get(0);
    }

    /** Both anchors at one world point and the stored relative orientation that of the current poses. */
    private static void holdsCurrentPose(TestWorld w, TrackedConstraint constraint) {
        ServerSubLevel first = (ServerSubLevel) w.container().getSubLevel(constraint.firstSubLevelId());
        ServerSubLevel second = (ServerSubLevel) w.container().getSubLevel(constraint.secondSubLevelId());
        near(world(first, constraint.firstLocalPoint()), world(second, constraint.secondLocalPoint()));
        // Relative orientation is the first orientation's conjugate times the second's.
        sameRotation(new Quaterniond(first.logicalPose().orientation()).conjugate().mul(second.logicalPose().orientation()),
                constraint.relativeOrientation());
    }

    private static void sameFields(TrackedConstraint expected, TrackedConstraint actual) {
        // Ids and the connection mode must be equal; points and orientation are compared within
        // tolerance.
        assertEquals(List.of(expected.constraintId(), expected.firstSubLevelId(), expected.secondSubLevelId(), expected.connectionMode()),
                List.of(actual.constraintId(), actual.firstSubLevelId(), actual.secondSubLevelId(), actual.connectionMode()));
        near(expected.firstDisplayLocalPoint(), actual.firstDisplayLocalPoint());
        near(expected.secondDisplayLocalPoint(), actual.secondDisplayLocalPoint());
        near(expected.firstLocalPoint(), actual.firstLocalPoint());
        near(expected.secondLocalPoint(), actual.secondLocalPoint());
        sameRotation(expected.relativeOrientation(), actual.relativeOrientation());
        assertEquals(expected.firstAxisLocal(), actual.firstAxisLocal());
        assertEquals(expected.secondAxisLocal(), actual.secondAxisLocal());
    }

    /** A point given relative to the sub-level's plot centre, in plot coordinates. */
    private static Vector3d local(ServerSubLevel subLevel, double x, double y, double z) {
        BlockPos center = subLevel.getPlot().getCenterBlock();
        return new Vector3d(center.getX() + x, center.getY() + y, center.getZ() + z);
    }

    private static Vector3d inPlot(ServerSubLevel subLevel, Vector3dc local) {
        // Subtracts the plot's minimum chunk corner in x and z, leaving y, so points in different
        // plots can be compared.
        ChunkPos min = subLevel.getPlot().getChunkMin();
        return new Vector3d(local).sub(min.getMinBlockX(), 0, min.getMinBlockZ());
    }

    private static Vector3d world(ServerSubLevel subLevel, Vector3dc local) {
        return subLevel.logicalPose().transformPosition(local, new Vector3d());
    }

    private static void near(Vector3dc expected, Vector3dc actual) {
        // A null actual fails instead of throwing, which covers fields a restore might leave
        // unset.
        assertTrue(actual != null && expected.distance(actual) < 1e-6, () -> "expected " + expected + " but was " + actual);
    }

    private static void sameRotation(Quaterniondc expected, Quaterniondc actual) {
        // q and -q are the same rotation, so the absolute value of the dot product is compared
        // with 1.
        assertTrue(Math.abs(Math.abs(expected.dot(actual)) - 1) < 1e-9, () -> "expected " + expected + " but was " + actual);
    }
}
