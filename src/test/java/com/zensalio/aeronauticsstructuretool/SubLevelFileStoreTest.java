/*
 * Exercises the blueprint store end to end on a TestWorld. Capture turns either a block in a
 * sub-level's plot or a sub-level id into compressed NBT bytes. Those bytes hold the connected
 * sub-levels, their plots, runtime contraptions, glue, welds and a material summary. Load prints
 * those bytes at a clicked face with a rotation, a percent scale and optional auto-weld.
 * removeConnectedStructure deletes the same connected set. Each test opens its own TestWorld in a
 * fresh temporary folder and closes it through try-with-resources; the helpers at the end build a
 * welded two-part ship, run prints and look up saved tags by key.
 */
package com.zensalio.aeronauticsstructuretool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlock;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.simibubi.create.content.kinetics.belt.BeltBlock;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SubLevelFileStoreTest {
    /**
     * Registers a block whose block entity type uses the create redstone_link id while the block
     * itself uses another id; the last test expects that block entity's data to be missing from
     * the save.
     */
    static final Block LINK = block("tin_can_telegraph", "vehicle_redstone_link", "create", "redstone_link");
    /**
     * Its block entity accepts the OtherConnector position and OtherConnectorSubLevelId tags
     * loaded in the remap test, which checks that both are rewritten on save and load.
     */
    static final Block DOCK = block("simulated", "docking_connector", "simulated", "docking_connector");
    /**
     * A world block outside every sub-level plot: capture and remove reject it as "not a physical
     * structure", and prints clicked on it land over its top face at y 65.
     */
    static final BlockPos GROUND = new BlockPos(100, 64, 100);

    /**
     * JUnit gives each test a new directory; it is the TestWorld game folder and also the base
     * passed to the server blueprint methods.
     */
    @TempDir
    Path dir;

    /**
     * Keeps the bearing's contraption entity alongside the two welded parts so the remove test can
     * check that the entity was discarded.
     */
    record Ship(ServerSubLevel a, ServerSubLevel b, ControlledContraptionEntity moved) {
    }

    /**
     * Captures the same ship twice, once by a block in a's plot and once by b's id, to show that
     * either entry point gathers both welded parts, then checks the tag layout, the summary and
     * the client and server file round trips.
     */
    @Test
    void saveCapturesTheConnectedStructureAndWritesIt() throws Exception {
        try (TestWorld w = new TestWorld(dir)) {
            Ship ship = ship(w);
            // The leading space and the question mark are stripped, so the saved file name is
            // "Ship".
            SubLevelFileStore.SavedBlueprint byClick = SubLevelFileStore.capture(w.level, center(ship.a()), " Ship?");
            // Capturing by id makes b the root, so the entry that root_sublevel names carries b's
            // original id.
            SubLevelFileStore.SavedBlueprint byId = SubLevelFileStore.capture(w.level, ship.b().getUniqueId(), "Ship");
            assertEquals("Ship", byClick.fileName());
            CompoundTag idRoot = root(byId.fileContents());
            assertEquals(2, idRoot.getList("sublevels", Tag.TAG_COMPOUND).size());
            // root_sublevel holds a blueprint-local id: entry() finds it by sublevel_id, and
            // original_sublevel_id ties it back to the live sub-level.
            assertEquals(ship.b().getUniqueId(), entry(idRoot, idRoot.getUUID("root_sublevel")).getUUID("original_sublevel_id"));

            CompoundTag root = root(byClick.fileContents());
            assertEquals("enxv_aeronautics_plot_print_v8", root.getString("format"));
            CompoundTag a = entry(root, root.getUUID("root_sublevel"));
            assertEquals(ship.a().getUniqueId(), a.getUUID("original_sublevel_id"));
            assertFalse(a.getCompound("plot").getCompound("chunks").isEmpty());
            // The bearing's contraption is stored in Create's own tag form, with the single planks
            // block as the first palette entry.
            CompoundTag contraption = a.getList("runtime_contraptions", Tag.TAG_COMPOUND).getCompound(0).getCompound("contraption");
            assertEquals("test:planks", contraption.getCompound("Blocks").getList("Palette", Tag.TAG_COMPOUND).getCompound(0).getString("Name"));
            // The glue entity over a's blocks is saved with a's plot under its own list key, one
            // entry here.
            assertEquals(1, a.getCompound("plot").getList("AST_CreateSuperGlue", Tag.TAG_COMPOUND).size());
            // Weld ends are written as blueprint-local sublevel_id values, not as live ids, so
            // they are mapped back through entry() before comparing.
            CompoundTag constraint = root.getList("toolgun_constraints", Tag.TAG_COMPOUND).getCompound(0);
            assertEquals(ship.b().getUniqueId(), entry(root, constraint.getUUID("second_sublevel")).getUUID("original_sublevel_id"));
            assertEquals(a.getUUID("sublevel_id"), constraint.getUUID("first_sublevel"));
            // Five stone means three in a plus two in b; the bearing counts once and the planks
            // inside the contraption are not counted.
            Map<String, Integer> counts = Map.of("create:mechanical_bearing", 1, "test:stone", 5);
            assertEquals(counts, byClick.materialSummary().counts());
            // The same counts can be read back from the decoded root tag alone, without the
            // SavedBlueprint object.
            assertEquals(counts, BlueprintMaterialSummary.readFromRoot(root).counts());

            // "?!" sanitizes to nothing, so capture refuses it before saving anything.
            assertEquals("empty name", assertThrows(IOException.class, () -> SubLevelFileStore.capture(w.level, center(ship.a()), "?!")).getMessage());
            assertEquals("not a physical structure", assertThrows(IOException.class, () -> SubLevelFileStore.capture(w.level, GROUND, "Ship")).getMessage());

            // The client copy lands in enxv_aeronautics_structures under the TestWorld game folder
            // with the .excraft suffix, and reading it back gives byte-identical contents.
            SubLevelFileStore.writeClientBlueprint("Ship", byClick.fileContents());
            assertTrue(Files.exists(dir.resolve("enxv_aeronautics_structures/Ship.excraft")));
            assertArrayEquals(byClick.fileContents(), SubLevelFileStore.readClientBlueprintBytes("Ship"));
            assertEquals(counts, SubLevelFileStore.readMaterialSummary(SubLevelFileStore.readClientBlueprintBytes("Ship")).counts());
            // Server copies go to a per-player directory under the given base, again as
            // Ship.excraft.
            SubLevelFileStore.writeServerBlueprint(dir, w.player.getUUID(), "Ship", byClick.fileContents());
            assertArrayEquals(byClick.fileContents(), Files.readAllBytes(SubLevelFileStore.getServerSaveDirectory(dir, w.player.getUUID()).resolve("Ship.excraft")));
        }
    }

    /**
     * Disables b's collision before capture so that the flag must travel in the blueprint, then
     * prints at 90 degrees and scale 100, which keeps the size.
     */
    @Test
    void printRebuildsTheStructureTurnedWithItsConstraintCollisionAndContraption() throws Exception {
        try (TestWorld w = new TestWorld(dir)) {
            Ship ship = ship(w);
            AeronauticsStructureToolMod.SUBLEVEL_COLLISION_TOGGLE_MANAGER.toggle(w.level, ship.b());
            byte[] bytes = SubLevelFileStore.capture(w.level, center(ship.a()), "Ship").fileContents();

            // Sub-levels are returned in save order, root first, so index 0 is a's copy and index
            // 1 is b's.
            List<ServerSubLevel> printed = print(w, bytes, GROUND, 90, 100, false);
            assertEquals(2, printed.size());
            ServerSubLevel a = printed.get(0);
            ServerSubLevel b = printed.get(1);
            assertEquals(blocks(ship.a()), blocks(a));
            assertEquals(blocks(ship.b()), blocks(b));
            // The root's plot centre lands at 100.5, 65.5, 100.5: centred over the clicked column
            // and half a block above its top face at y 65.
            assertVector(new Vector3d(100.5, 65.5, 100.5), world(a, centerVector(a)));
            // A 90 degree turn about y sends local +x to world -z.
            assertVector(new Vector3d(0, 0, -1), a.logicalPose().orientation().transform(new Vector3d(1, 0, 0)));
            // b's place as seen from a's plot frame is the same as in the source, so the rotation
            // was applied to the whole structure, not to each part.
            assertVector(relative(ship.a(), ship.b()), relative(a, b));

            assertTrue(ToolgunConstraintTracker.getConstraintsForSubLevel(a.getUniqueId()).stream()
                    .anyMatch(c -> c.secondSubLevelId().equals(b.getUniqueId())));
            assertTrue(SubLevelCollisionToggleManager.isCollisionDisabled(b));
            assertFalse(SubLevelCollisionToggleManager.isCollisionDisabled(a));
            // The collision flag reaches the physics pipeline, not only the toggle manager's own
            // record.
            assertFalse(w.container().physicsSystem().getPipeline().isCollisionEnabled(b));
            // Exactly one glue entity is spawned in the new plot; a duplicate would make this
            // count 2.
            assertEquals(1, SubLevelFileStore.PlotBlockTransform.capture(a).findEntities(w.level).stream().filter(e -> e instanceof SuperGlueEntity).count());

            // Right after the print the bearing has no contraption; it appears only after one
            // server tick.
            MechanicalBearingBlockEntity bearing = (MechanicalBearingBlockEntity) w.level.getBlockEntity(center(a).relative(Direction.UP));
            assertNull(bearing.getMovedContraption());
            w.tick(1);
            ControlledContraptionEntity moved = bearing.getMovedContraption();
            assertNotNull(moved);
            assertTrue(moved.isAlive());
            assertEquals(TestWorld.PLANKS, moved.getContraption().getBlocks().get(BlockPos.ZERO).state().getBlock());
            // The saved angle of 30 is restored on the recreated contraption.
            assertEquals(30.0F, moved.getAngle(1.0F));
            assertVector(relative(ship.a(), ship.b()), relative(a, b));
        }
    }

    /**
     * Turns the existing sub-level 90 degrees about y and clicks its centre block, which is a plot
     * position, so the print must be placed through the existing sub-level's pose and take its
     * orientation.
     */
    @Test
    void autoWeldJoinsThePrintedRootToTheClickedSubLevel() throws Exception {
        try (TestWorld w = new TestWorld(dir)) {
            ServerSubLevel existing = w.subLevel(0, 100, 0, 1);
            existing.logicalPose().orientation().rotateY(Math.PI / 2);
            byte[] bytes = SubLevelFileStore.capture(w.level, center(w.subLevel(50, 100, 0, 1)), "Box").fileContents();
            ServerSubLevel root = print(w, bytes, center(existing), 0, 100, true).getFirst();
            ToolgunConstraintTracker.TrackedConstraint weld = ToolgunConstraintTracker.getConstraintsForSubLevel(root.getUniqueId()).stream()
                    .filter(c -> c.firstSubLevelId().equals(existing.getUniqueId())).findFirst().orElseThrow();
            // The click is in the existing sub-level's plot: the print and the weld land on its top face in the world.
            Vector3d hit = world(existing, centerVector(existing).add(0.5, 1.0, 0.5));
            // The weld's anchors sit on the clicked face's centre in the world, one anchor in each
            // plot.
            assertVector(hit, world(existing, weld.firstLocalPoint()));
            assertVector(hit, world(root, weld.secondLocalPoint()));
            assertVector(world(existing, centerVector(existing).add(0.5, 1.5, 0.5)), world(root, centerVector(root)));
            assertTrue(existing.logicalPose().orientation().equals(root.logicalPose().orientation(), 1e-9));
        }
    }

    @Test
    void scaledPrintDoublesAPlainStructureAndRefusesContraptions() throws Exception {
        try (TestWorld w = new TestWorld(dir)) {
            ServerSubLevel box = w.subLevel(50, 100, 0, 2);
            byte[] plain = SubLevelFileStore.capture(w.level, center(box), "Box").fileContents();
            ServerSubLevel big = print(w, plain, GROUND, 0, 200, false).getFirst();
            assertEquals(blocks(box), blocks(big));
            assertEquals(2 * (box.boundingBox().maxX() - box.boundingBox().minX()), big.boundingBox().maxX() - big.boundingBox().minX(), 1e-9);

            byte[] dynamic = SubLevelFileStore.capture(w.level, center(ship(w).a()), "Ship").fileContents();
            IOException refused = assertThrows(IOException.class, () -> print(w, dynamic, GROUND, 0, 200, false));
            assertTrue(refused.getMessage().startsWith("scaled printing is not supported"), refused.getMessage());
            // Box, its doubled print and the ship's two parts make four, so the refused print left
            // no partial sub-levels behind.
            assertEquals(4, w.container().getAllSubLevels().size());
        }
    }

    @Test
    void onlyTheV8AndV9FormatsLoad() throws Exception {
        try (TestWorld w = new TestWorld(dir)) {
            byte[] bytes = SubLevelFileStore.capture(w.level, center(w.subLevel(50, 100, 0, 1)), "Box").fileContents();
            assertEquals(1, print(w, edit(bytes, r -> r.putString("format", "enxv_aeronautics_plot_print_v9")), GROUND, 0, 100, false).size());
            assertTrue(assertThrows(IOException.class, () -> print(w, edit(bytes, r -> r.putString("format", "enxv_aeronautics_plot_print_v7")), GROUND, 0, 100, false))
                    .getMessage().startsWith("This blueprint can't be loaded"));
            // The captured box and the one v9 print make two; the v7 attempt added nothing.
            assertEquals(2, w.container().getAllSubLevels().size());
        }
    }

    @Test
    void removeDeletesTheConnectedStructureAndDiscardsItsContraptions() throws Exception {
        try (TestWorld w = new TestWorld(dir); LogCapture log = new LogCapture()) {
            Ship ship = ship(w);
            ServerSubLevel apart = w.subLevel(50, 100, 0, 1);
            SubLevelFileStore.removeConnectedStructure(w.level, center(ship.b()));
            assertEquals(List.of(apart), w.container().getAllSubLevels());
            assertFalse(ship.moved().isAlive());
            w.level.getEntities().getAll().forEach(entity -> assertFalse(entity instanceof SuperGlueEntity));
            w.tick(10); // the weld left the saved data too, so the restore loop never tries it on what is left
            // No log line reports a weld whose two ends resolve to the same sub-level.
            assertEquals(0, log.count("both ends resolved to the same sublevel"));
            assertEquals("not a physical structure", assertThrows(IOException.class,
                    () -> SubLevelFileStore.removeConnectedStructure(w.level, GROUND)).getMessage());
        }
    }

    @Test
    void namesKeepOnlyLettersDigitsSpacesDashesAndUnderscores() throws Exception {
        try (TestWorld w = new TestWorld(dir)) {
            assertEquals("Boat Mk-2_", SubLevelFileStore.sanitize("  ../Boat: Mk-2_?\\ "));
            SubLevelFileStore.writeServerBlueprint(dir, w.player.getUUID(), "../../Boat", new byte[]{1});
            assertTrue(Files.exists(SubLevelFileStore.getServerSaveDirectory(dir, w.player.getUUID()).resolve("Boat.excraft")));
        }
    }

    @Test
    void connectedSubLevelsAreFoundByProximityAndByConstraints() throws Exception {
        try (TestWorld w = new TestWorld(dir)) {
            ServerSubLevel root = w.subLevel(0, 100, 0, 3);
            ServerSubLevel near = w.subLevel(2.5, 100, 0, 1);
            ServerSubLevel welded = w.subLevel(20, 100, 0, 1);
            ServerSubLevel apart = w.subLevel(0, 100, 20, 1);
            Vector3d point = new Vector3d(10, 100.5, 0.5);
            SubLevelConstraintHelper.weldAtWorldPoint(w.level, near, welded, point, point, point, new Vector3d(0, 1, 0), ConnectionMode.FIXED);

            // The default capture lists root, then near found by proximity, then welded found
            // through the constraint, in that order.
            assertEquals(List.of(root.getUniqueId(), near.getUniqueId(), welded.getUniqueId()), originals(SubLevelFileStore.capture(w.level, center(root), "Set")));
            // The extra 20.0 argument lets capture reach apart as well, giving all four
            // sub-levels.
            assertEquals(4, originals(SubLevelFileStore.capture(w.level, center(root), "Set", 20.0)).size());
            // Capturing apart by id finds nothing joined to it.
            assertEquals(List.of(apart.getUniqueId()), originals(SubLevelFileStore.capture(w.level, apart.getUniqueId(), "Set")));
        }
    }

    @Test
    void sectionsShiftFromTheSourceBuildHeightToThisLevels() throws Exception {
        try (TestWorld w = new TestWorld(dir)) {
            byte[] bytes = SubLevelFileStore.capture(w.level, center(w.subLevel(50, 100, 0, 1)), "Box").fileContents();
            // The same section key counts from a floor 64 blocks higher, so the block sits 64 higher.
            ServerSubLevel printed = print(w, edit(bytes, r -> r.putInt("source_min_build_height", 0)), GROUND, 0, 100, false).getFirst();
            assertEquals(Map.of(new BlockPos(0, 64, 0), TestWorld.STONE.defaultBlockState()), blocks(printed));

            // Saved section 4 over a floor at 0 is absolute section 4, here index 8 over section -4.
            CompoundTag chunk = new CompoundTag();
            CompoundTag sections = new CompoundTag();
            sections.put("4", new CompoundTag());
            chunk.put("sections", sections);
            CompoundTag chunks = new CompoundTag();
            chunks.put("0", chunk);
            CompoundTag plot = new CompoundTag();
            plot.put("chunks", chunks);
            // sanitizePlotTagForLoad is private, so reflection calls it directly on a hand-built
            // plot whose source floor is 0.
            Method sanitize = SubLevelFileStore.class.getDeclaredMethod("sanitizePlotTagForLoad", ServerLevel.class, CompoundTag.class, int.class);
            sanitize.setAccessible(true);
            sanitize.invoke(null, w.level, plot, 0);
            assertEquals(Set.of("8"), chunk.getCompound("sections").getAllKeys());
            assertEquals(4, chunk.getInt("yPos"));
        }
    }

    @Test
    void crossSubLevelBlockEntityLinksAreRemappedOnSaveAndLoad() throws Exception {
        try (TestWorld w = new TestWorld(dir)) {
            ServerSubLevel a = w.subLevel(0, 100, 0, 2);
            ServerSubLevel b = w.subLevel(1.5, 100, 0, 2);
            w.level.setBlock(center(a).relative(Direction.UP), DOCK.defaultBlockState(), 3);
            CompoundTag link = new CompoundTag();
            link.put("OtherConnector", NbtUtils.writeBlockPos(center(b).relative(Direction.UP)));
            link.putUUID("OtherConnectorSubLevelId", b.getUniqueId());
            w.level.getBlockEntity(center(a).relative(Direction.UP)).loadWithComponents(link, w.level.registryAccess());
            BlockPos beltStart = center(b).relative(Direction.UP);
            BlockState belt = BeltBlock.INSTANCE.defaultBlockState().setValue(BeltBlock.HORIZONTAL_FACING, Direction.EAST);
            w.level.setBlock(beltStart, belt, 3);
            w.level.setBlock(beltStart.relative(Direction.EAST), belt, 3);
            BeltBlock.initBelt(w.level, beltStart);

            byte[] bytes = SubLevelFileStore.capture(w.level, center(a), "Dock").fileContents();
            CompoundTag root = root(bytes);
            CompoundTag saved = firstBlockEntity(entry(root, root.getUUID("root_sublevel")));
            // The belt tags sit under the chunk key for chunk 32, 32, where the saved plot's
            // centre column lands.
            ListTag savedBelts = entry(root, saved.getUUID("OtherConnectorSubLevelId")).getCompound("plot").getCompound("chunks")
                    .getCompound(Long.toString(ChunkPos.asLong(32, 32))).getList("block_entities", Tag.TAG_COMPOUND);
            assertEquals(2, savedBelts.size());
            for (int i = 0; i < savedBelts.size(); i++) {
                // Both belt segments name the belt start as controller, saved at block 512 in x
                // and z, the corner of chunk 32, with y kept.
                assertEquals(new BlockPos(512, beltStart.getY(), 512), NbtUtils.readBlockPos(savedBelts.getCompound(i), "Controller").orElseThrow());
            }
            // The saved sub-level id now names b's blueprint entry, not the live b.
            assertEquals(entry(root, saved.getUUID("OtherConnectorSubLevelId")).getUUID("original_sublevel_id"), b.getUniqueId());
            assertEquals(new BlockPos(512, center(b).getY() + 1, 512), NbtUtils.readBlockPos(saved, "OtherConnector").orElseThrow());

            List<ServerSubLevel> printed = print(w, bytes, GROUND, 0, 100, false);
            CompoundTag loaded = w.level.getBlockEntity(center(printed.get(0)).relative(Direction.UP)).saveWithFullMetadata(w.level.registryAccess());
            assertEquals(printed.get(1).getUniqueId(), loaded.getUUID("OtherConnectorSubLevelId"));
            // After printing, the link names the second printed sub-level and the block above its
            // centre.
            assertEquals(center(printed.get(1)).relative(Direction.UP), NbtUtils.readBlockPos(loaded, "OtherConnector").orElseThrow());
        }
    }

    @Test
    void contraptionBlueprintsSurviveTheirTagForm() {
        CompoundTag contraption = new Contraption().writeNBT(null, false);
        List<RuntimeContraptionBlueprint> blueprints = List.of(
                new RuntimeContraptionBlueprint("cbc_pitch", new BlockPos(3, 130, 5), contraption, "x.Entity", 12.5F, 45.0F, -10.0F, "north"),
                new RuntimeContraptionBlueprint("create_controlled", BlockPos.ZERO, contraption, "", 0.0F, 0.0F, 0.0F, ""));
        CompoundTag holder = new CompoundTag();
        holder.put("list", RuntimeContraptionBlueprint.writeList(blueprints));
        assertEquals(blueprints, RuntimeContraptionBlueprint.readList(holder, "list"));
        assertTrue(RuntimeContraptionBlueprint.readList(holder, "missing").isEmpty());
    }

    @Test
    void redstoneLinkDataOnAVehicleLinkBlockIsDroppedOnSave() throws Exception {
        try (TestWorld w = new TestWorld(dir)) {
            ServerSubLevel subLevel = w.subLevel(50, 100, 0, 1);
            w.level.setBlock(center(subLevel).relative(Direction.UP), LINK.defaultBlockState(), 3);
            CompoundTag root = root(SubLevelFileStore.capture(w.level, center(subLevel), "Link").fileContents());
            assertNull(firstBlockEntity(root.getList("sublevels", Tag.TAG_COMPOUND).getCompound(0)));
        }
    }

    /**
     * Registers a block entity type under the entity id first, then a block under the block id
     * that carries that type.
     */
    private static Block block(String namespace, String path, String entityNamespace, String entityPath) {
        BlockEntityType<BlockEntity> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.register(
                ResourceLocation.fromNamespaceAndPath(entityNamespace, entityPath), new BlockEntityType<>(BlockEntity::new));
        return BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath(namespace, path), new Block().withBlockEntity(type));
    }

    /** Stone row a (3 blocks) with a bearing turning a planks contraption and glue, welded to stone row b (2 blocks) whose block box overlaps a's. */
    private static Ship ship(TestWorld w) {
        ServerSubLevel a = w.subLevel(0, 100, 0, 3);
        // The bearing faces up from the block above a's plot centre.
        BlockPos bearingPos = center(a).relative(Direction.UP);
        w.level.setBlock(bearingPos, MechanicalBearingBlock.INSTANCE.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP), 3);
        MechanicalBearingBlockEntity bearing = (MechanicalBearingBlockEntity) w.level.getBlockEntity(bearingPos);
        Contraption contraption = new Contraption();
        contraption.addBlock(BlockPos.ZERO, TestWorld.PLANKS.defaultBlockState(), null);
        ControlledContraptionEntity moved = ControlledContraptionEntity.create(w.level, bearing, contraption);
        // The contraption entity sits one block above the bearing at angle 30, and the print test
        // expects that angle again after its print.
        moved.setPos(bearingPos.getX(), bearingPos.getY() + 1, bearingPos.getZ());
        moved.setAngle(30.0F);
        bearing.attach(moved);
        w.level.addFreshEntity(moved);
        BlockPos c = center(a);
        // The glue box covers the plot centre and the block east of it, inside a's stone row.
        w.level.addFreshEntity(new SuperGlueEntity(w.level, new AABB(c.getX(), c.getY(), c.getZ(), c.getX() + 2, c.getY() + 1, c.getZ() + 1)));
        ServerSubLevel b = w.subLevel(2.5, 100, 0, 2);
        // The weld point at x 3 lies where b's row overlaps a's last block, with the axis along
        // +x.
        Vector3d point = new Vector3d(3, 100.5, 0.5);
        SubLevelConstraintHelper.weldAtWorldPoint(w.level, a, b, point, point, point, new Vector3d(1, 0, 0), ConnectionMode.FIXED);
        return new Ship(a, b, moved);
    }

    /** Prints on the top face of the clicked block and returns the new sub-levels, root first. */
    private static List<ServerSubLevel> print(TestWorld w, byte[] bytes, BlockPos clicked, int rotation, int scale, boolean autoWeld) throws IOException {
        // The new sub-levels are taken as the tail after the count taken before load, since the
        // tests expect getAllSubLevels to list them in creation order.
        int before = w.container().getAllSubLevels().size();
        // The hit point is the centre of the clicked block's top face.
        SubLevelFileStore.load(w.level, clicked, Direction.UP, "print", bytes, clicked.getX() + 0.5, clicked.getY() + 1.0, clicked.getZ() + 0.5,
                rotation, scale, 0, 0, 0, PlacementSnapMode.LEGACY, autoWeld, ConnectionMode.FIXED);
        List<ServerSubLevel> all = w.container().getAllSubLevels();
        return all.subList(before, all.size());
    }

    private static BlockPos center(ServerSubLevel subLevel) {
        return subLevel.getPlot().getCenterBlock();
    }

    private static Vector3d centerVector(ServerSubLevel subLevel) {
        // Uses the block's corner coordinates, which is where TestWorld puts each sub-level's
        // rotation point.
        BlockPos c = center(subLevel);
        return new Vector3d(c.getX(), c.getY(), c.getZ());
    }

    private static Vector3d world(ServerSubLevel subLevel, Vector3d local) {
        return subLevel.logicalPose().transformPosition(local, new Vector3d());
    }

    /** Where b's plot centre lies from a's plot centre, in a's plot frame. */
    private static Vector3d relative(ServerSubLevel a, ServerSubLevel b) {
        return a.logicalPose().transformPositionInverse(world(b, centerVector(b)), new Vector3d()).sub(centerVector(a));
    }

    /** The plot's blocks by position relative to the plot centre. */
    private static Map<BlockPos, BlockState> blocks(ServerSubLevel subLevel) {
        // Positions are made relative to the plot centre, so two plots at different places compare
        // equal when their layouts match.
        BlockPos c = center(subLevel);
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        subLevel.getPlot().getBlocks().forEach((pos, state) -> blocks.put(pos.offset(-c.getX(), -c.getY(), -c.getZ()), state));
        return blocks;
    }

    private static void assertVector(Vector3d expected, Vector3d actual) {
        assertTrue(expected.distance(actual) < 1e-6, () -> "expected " + expected + " but was " + actual);
    }

    /**
     * Blueprint bytes are compressed NBT; the unlimited accounter puts no size cap on reading.
     */
    private static CompoundTag root(byte[] bytes) throws IOException {
        return NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.unlimitedHeap());
    }

    /**
     * Decodes, applies the change to the root and encodes again, so tests can forge keys such as
     * format or source_min_build_height.
     */
    private static byte[] edit(byte[] bytes, Consumer<CompoundTag> change) throws IOException {
        CompoundTag root = root(bytes);
        change.accept(root);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.writeCompressed(root, out);
        return out.toByteArray();
    }

    /**
     * Linear search of the sublevels list by blueprint-local sublevel_id; an unknown id fails the
     * test instead of returning null.
     */
    private static CompoundTag entry(CompoundTag root, UUID blueprintId) {
        ListTag list = root.getList("sublevels", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            if (list.getCompound(i).getUUID("sublevel_id").equals(blueprintId)) {
                return list.getCompound(i);
            }
        }
        throw new AssertionError("no sub-level " + blueprintId);
    }

    private static List<UUID> originals(SubLevelFileStore.SavedBlueprint saved) throws IOException {
        // Returns the original ids in the order in which capture saved the entries.
        ListTag list = root(saved.fileContents()).getList("sublevels", Tag.TAG_COMPOUND);
        return IntStream.range(0, list.size()).mapToObj(i -> list.getCompound(i).getUUID("original_sublevel_id")).toList();
    }

    /** The first saved block entity of a blueprint sub-level entry, or null when it has none. */
    private static CompoundTag firstBlockEntity(CompoundTag entry) {
        CompoundTag chunks = entry.getCompound("plot").getCompound("chunks");
        for (String key : chunks.getAllKeys()) {
            ListTag list = chunks.getCompound(key).getList("block_entities", Tag.TAG_COMPOUND);
            if (!list.isEmpty()) {
                return list.getCompound(0);
            }
        }
        return null;
    }
}
