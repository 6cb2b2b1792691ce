/*
 * Checks how blueprint bytes become previews, both on the client list path through ClientToolState
 * and on the portable path through PortableStructurePreviewData, and that the printer effect
 * payload shows on the client. Some tests capture real sub-levels from a TestWorld; others feed
 * hand-built NBT made with the tag, list, section and template helpers and compressed with gzip.
 * Positions are compared as rounded text keys, so tiny floating-point differences and the order of
 * blocks do not matter. ClientToolState is called statically by several tests, and its settings
 * are prepared once before any test runs.
 */
package com.zensalio.aeronauticsstructuretool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlock;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlueprintPreviewTest {
    @BeforeAll
    static void settingsStayInTheBuildDir() throws Exception {
        ClientToolStateTest.initSettings();
    }

    /**
     * Writes the tag in the gzip-compressed NBT form that read expects and that capture's
     * fileContents also use, so a captured blueprint can be edited and handed back to the store.
     */
    private static byte[] gzip(CompoundTag root) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.writeCompressed(root, out);
        return out.toByteArray();
    }

    /**
     * The unlimited accounter means no size cap stops a large captured blueprint from being read.
     */
    private static CompoundTag read(byte[] bytes) throws Exception {
        return NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.unlimitedHeap());
    }

    /**
     * The ROOT locale keeps the decimal point a dot under any default locale, and adding 0.0 turns
     * -0.0 into 0.0, so a coordinate that lands on negative zero still matches "0.0". Example:
     * (-0.0, 16.5, 2) gives "0.0,16.5,2.0".
     */
    private static String key(Vector3d v) {
        return String.format(Locale.ROOT, "%.1f,%.1f,%.1f", v.x + 0.0, v.y + 0.0, v.z + 0.0);
    }

    /**
     * A set drops order and duplicates, so only which points appear is checked.
     */
    private static Set<String> keys(Collection<Vector3d> positions) {
        return positions.stream().map(BlueprintPreviewTest::key).collect(Collectors.toSet());
    }

    private static CompoundTag tag(String key, Tag value) {
        CompoundTag tag = new CompoundTag();
        tag.put(key, value);
        return tag;
    }

    private static ListTag list(Tag... tags) {
        ListTag list = new ListTag();
        List.of(tags).forEach(list::add);
        return list;
    }

    /** Preview blocks by position, each named by its block. */
    private static Map<String, Block> blocks(PortableStructurePreviewData preview) {
        // Keyed by rounded position, so of two blocks in the same spot only the last is kept; the
        // TreeMap equals any Map.of with the same entries.
        Map<String, Block> blocks = new TreeMap<>();
        preview.previewBlocks().forEach(block -> blocks.put(key(block.position()), block.state().getBlock()));
        return blocks;
    }

    private static CompoundTag named(String name) {
        CompoundTag entry = new CompoundTag();
        entry.putString("Name", name);
        return entry;
    }

    /** A chunk section packed by hand with the given bits per entry, whole entries per long. */
    private static CompoundTag section(List<String> palette, int bits, Map<Integer, Integer> entries) {
        ListTag paletteTag = new ListTag();
        palette.forEach(name -> paletteTag.add(named(name)));
        // Entries never straddle two longs: 4 bits fit 16 per long, giving 256 longs; 5 bits fit
        // 12 per long, leaving the top 4 bits unused and needing (4096 + 11) / 12 = 342 longs.
        int perLong = 64 / bits;
        long[] data = new long[(4096 + perLong - 1) / perLong];
        // Entry i goes into long i / perLong at bit (i % perLong) * bits; the cast to long is
        // needed because an int shift of 32 or more would wrap. Example with 4 bits: index 15
        // lands at bit 60 of long 0 and index 16 at bit 0 of long 1. Entries not given stay 0, the
        // first palette entry, which is air in both sections here.
        entries.forEach((index, value) -> data[index / perLong] |= (long) value << (index % perLong * bits));
        CompoundTag states = tag("palette", paletteTag);
        states.put("data", new LongArrayTag(data));
        return tag("block_states", states);
    }

    /**
     * A native blueprint of one sub-level from a world whose floor is y 16, chunk (1, -2): section 0
     * with 3 palette entries (4 bits), section 3 with 17 (5 bits).
     */
    private static CompoundTag handPackedBlueprint() {
        // Index 0 is air and 1 to 16 are stone except 5, which is planks; 17 entries need 5 bits.
        List<String> seventeen = new ArrayList<>(List.of("minecraft:air"));
        for (int i = 1; i <= 16; i++) {
            seventeen.add(i == 5 ? "test:planks" : "test:stone");
        }
        CompoundTag sections = new CompoundTag();
        // Section 0 puts planks at index 15 and stone at 16 and 4095.
        sections.put("0", section(List.of("minecraft:air", "test:stone", "test:planks"), 4, Map.of(15, 2, 16, 1, 4095, 1)));
        sections.put("3", section(seventeen, 5, Map.of(11, 16, 12, 5)));
        // The chunk key is the packed ChunkPos written as decimal text.
        CompoundTag chunks = tag(Long.toString(ChunkPos.asLong(1, -2)), tag("sections", sections));
        CompoundTag root = tag("sublevels", list(tag("plot", tag("chunks", chunks))));
        root.putString("format", "hand");
        root.putInt("source_min_build_height", 16);
        return root;
    }

    @Test
    void listedBlueprintsPreviewTheirBlocksAroundTheRootSubLevel(@TempDir Path dir) throws Exception {
        try (TestWorld world = new TestWorld(dir)) {
            ServerSubLevel root = world.subLevel(0, 100, 0, 3);
            world.subLevel(5, 100, 0, 2);
            ServerSubLevel lone = world.subLevel(500, 100, 500, 1);
            SubLevelFileStore.writeClientBlueprint("alpha", SubLevelFileStore.capture(world.level, lone.getUniqueId(), "alpha").fileContents());
            CompoundTag beta = read(SubLevelFileStore.capture(world.level, root.getUniqueId(), "Beta", 10).fileContents());
            ListTag subLevels = beta.getList("sublevels", Tag.TAG_COMPOUND);
            subLevels.add(subLevels.remove(0)); // the root is no longer listed first
            SubLevelFileStore.writeClientBlueprint("Beta", gzip(beta));
            Path saves = SubLevelFileStore.getSaveDirectory(FMLPaths.GAMEDIR.get());
            Files.write(saves.resolve("Mast (1).excraft"), new byte[0]); // no store name reaches these two
            Files.write(saves.resolve("Hull!.excraft"), new byte[0]);

            ClientToolState.refreshFileCache();
            assertEquals(List.of(new BlueprintListEntry("Beta.excraft"), new BlueprintListEntry("alpha.excraft")), ClientToolState.listFiles());

            ClientToolState.setSelectedFile("Beta.excraft");
            PreviewBlueprintData preview = ClientToolState.getOrLoadPreview();
            assertEquals("", ClientToolState.getPreviewError());
            BlockPos center = root.getPlot().getCenterBlock();
            // The expected x and z are counted from the plot's chunk-min corner while y stays
            // absolute, each plus 0.5 for the block centre.
            double x = center.getX() - root.getPlot().getChunkMin().getMinBlockX() + 0.5;
            double y = center.getY() + 0.5;
            double z = center.getZ() - root.getPlot().getChunkMin().getMinBlockZ() + 0.5;
            List<PreviewBlueprintData.PreviewSubLevel> previewed = preview.subLevels();
            assertEquals(2, previewed.size());
            // The first entry is now the two-block sub-level; the root, with three blocks running
            // along +x from its plot centre, comes second.
            assertEquals(List.of(new Vector3d(x, y, z), new Vector3d(x + 1, y, z)), previewed.get(0).sampleBlocks());
            assertEquals(List.of(new Vector3d(x, y, z), new Vector3d(x + 1, y, z), new Vector3d(x + 2, y, z)), previewed.get(1).sampleBlocks());
            // The root was moved to the end of the list, yet rootRelativePosition still matches
            // it, so the root is not found by its place in the list.
            assertEquals(previewed.get(1).relativePosition(), preview.rootRelativePosition());
            assertNotEquals(previewed.get(0).relativePosition(), preview.rootRelativePosition());

            ClientToolState.setSelectedFile("");
            assertNull(ClientToolState.getOrLoadPreview());
        }
    }

    @Test
    void aBrokenBlueprintIsNotParsedAgainUntilTheSelectionChanges(@TempDir Path dir) throws Exception {
        FMLPaths.setGameDir(dir);
        Path file = SubLevelFileStore.getSaveDirectory(dir).resolve("broken.excraft");
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[]{1, 2, 3});
        ClientToolState.refreshFileCache();
        ClientToolState.setSelectedFile("broken.excraft");
        assertNull(ClientToolState.getOrLoadPreview());
        String error = ClientToolState.getPreviewError();
        assertFalse(error.isEmpty());

        Files.write(file, gzip(handPackedBlueprint()));
        // The failure stays cached while the selection is unchanged, so even valid bytes on disk
        // give the same null and the same error.
        assertNull(ClientToolState.getOrLoadPreview());
        assertEquals(error, ClientToolState.getPreviewError());

        // Selecting the same name again is enough to drop the cached failure and parse the file
        // anew.
        ClientToolState.setSelectedFile("broken.excraft");
        assertNotNull(ClientToolState.getOrLoadPreview());
        assertEquals("", ClientToolState.getPreviewError());
    }

    @Test
    void previewsUnpackFourAndFiveBitSectionsFromTheSourceFloor() throws Exception {
        byte[] bytes = gzip(handPackedBlueprint());
        PreviewBlueprintData preview = PreviewBlueprintData.parse(bytes, null);
        // Section entries follow index = (y * 16 + z) * 16 + x in chunk (1, -2), whose corner is x
        // 16, z -32, with section 0 at the floor y 16. Example: index 16 in section 0 is x 0, z 1,
        // y 0, giving (16.5, 16.5, -30.5); section 3 starts at y 16 + 48 = 64, so index 11 gives
        // (27.5, 64.5, -31.5).
        assertEquals(Set.of("31.5,16.5,-31.5", "16.5,16.5,-30.5", "31.5,31.5,-16.5", "27.5,64.5,-31.5", "28.5,64.5,-31.5"),
                keys(preview.subLevels().getFirst().sampleBlocks()));

        Block stone = TestWorld.STONE;
        Block planks = TestWorld.PLANKS;
        PortableStructurePreviewData portable = PortableStructurePreviewData.fromBlueprintBytes("hand", bytes, null);
        // These are the sample points shifted by (-24, -40.5, 24), the middle of the box the
        // blocks fill: x 16 to 32, y 16 to 65, z -32 to -16.
        assertEquals(Map.of("7.5,-24.0,-7.5", planks, "-7.5,-24.0,-6.5", stone, "7.5,-9.0,7.5", stone,
                "3.5,24.0,-7.5", stone, "4.5,24.0,-7.5", planks), blocks(portable));
        assertEquals(16.5 - 128, portable.bottomY()); // lowest block below the plot anchor's fixed y 128
    }

    @Test
    void portablePreviewOfANativeBlueprintAddsRuntimeContraptionsWithALevel(@TempDir Path dir) throws Exception {
        try (TestWorld world = new TestWorld(dir)) {
            ServerSubLevel root = world.subLevel(0, 100, 0, 3);
            world.subLevel(5, 100, 0, 2);
            // The bearing sits one block above the root's plot centre, facing up, and carries a
            // contraption of one planks block.
            BlockPos bearingPos = root.getPlot().getCenterBlock().offset(0, 1, 0);
            world.level.setBlock(bearingPos, MechanicalBearingBlock.INSTANCE.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP), 3);
            MechanicalBearingBlockEntity bearing = (MechanicalBearingBlockEntity) world.level.getBlockEntity(bearingPos);
            Contraption contraption = new Contraption();
            contraption.addBlock(BlockPos.ZERO, TestWorld.PLANKS.defaultBlockState(), null);
            bearing.attach(ControlledContraptionEntity.create(world.level, bearing, contraption));
            byte[] bytes = SubLevelFileStore.capture(world.level, root.getUniqueId(), "Gamma", 10).fileContents();

            PortableStructurePreviewData plain = PortableStructurePreviewData.fromBlueprintBytes("fallback", bytes, null);
            // Without a level only the sub-levels' own blocks count: five stone plus the bearing,
            // two blocks tall.
            assertEquals(List.of("Gamma", 2, 6, 7, 2, 1),
                    List.of(plain.name(), plain.substructureCount(), plain.blockCount(), plain.width(), plain.height(), plain.depth()));
            Block stone = TestWorld.STONE;
            assertEquals(Map.of("-3.0,-0.5,0.0", stone, "-2.0,-0.5,0.0", stone, "-1.0,-0.5,0.0", stone,
                    "-3.0,0.5,0.0", MechanicalBearingBlock.INSTANCE, "2.0,-0.5,0.0", stone, "3.0,-0.5,0.0", stone), blocks(plain));

            PortableStructurePreviewData withLevel = PortableStructurePreviewData.fromBlueprintBytes("fallback", bytes, Minecraft.getInstance().level);
            // With the client level the contraption's planks are added, so the count becomes 7 and
            // the height 3; the box's middle moves up by 0.5, putting the bearing at y 0.0 and the
            // planks above it at 1.0.
            assertEquals(List.of(7, 3), List.of(withLevel.blockCount(), withLevel.height()));
            assertEquals(TestWorld.PLANKS, blocks(withLevel).get("-3.0,1.0,0.0"));
        }
    }

    /** A Create structure template: a palette and blocks given as {x, y, z, palette index}. */
    private static CompoundTag template(List<CompoundTag> palette, int[]... blocks) {
        ListTag blockList = new ListTag();
        for (int[] block : blocks) {
            CompoundTag entry = tag("pos", list(IntTag.valueOf(block[0]), IntTag.valueOf(block[1]), IntTag.valueOf(block[2])));
            entry.putInt("state", block[3]);
            blockList.add(entry);
        }
        CompoundTag template = tag("blocks", blockList);
        template.put("palette", list(palette.toArray(Tag[]::new)));
        return template;
    }

    @Test
    void portablePreviewOfACreatePhysicalSchematicPlacesEachSubLevel() throws Exception {
        // Palette index 0 is air, so the root's middle block at x 1 is not counted.
        CompoundTag root = template(List.of(named("minecraft:air"), NbtUtils.writeBlockState(TestWorld.STONE.defaultBlockState())),
                new int[]{0, 0, 0, 1}, new int[]{1, 0, 0, 0}, new int[]{2, 0, 0, 1});
        CompoundTag subLevel = template(List.of(NbtUtils.writeBlockState(TestWorld.PLANKS.defaultBlockState())),
                new int[]{0, 0, 0, 0}, new int[]{0, 0, 2, 0});
        subLevel.put("position", tag("x", DoubleTag.valueOf(10)));
        CompoundTag orientation = tag("y", DoubleTag.valueOf(Math.sqrt(0.5))); // a quarter turn about +y
        orientation.putDouble("w", Math.sqrt(0.5));
        subLevel.put("orientation", orientation);
        root.put("sub_levels", list(subLevel));

        // The quarter turn about +y maps local (0, 0, 2) to (2, 0, 0), so with the offset of 10
        // the planks sit at x 10 and 12 and depth stays 1. Blocks at x 0, 2, 10 and 12 give width
        // 13, and centring on 6.5 yields -6, -4, 4 and 6.
        PortableStructurePreviewData preview = PortableStructurePreviewData.fromBlueprintBytes("ship", gzip(root), null);
        assertEquals(List.of("ship", 2, 4, 13, 1, 1),
                List.of(preview.name(), preview.substructureCount(), preview.blockCount(), preview.width(), preview.height(), preview.depth()));
        assertEquals(Map.of("-6.0,0.0,0.0", TestWorld.STONE, "-4.0,0.0,0.0", TestWorld.STONE,
                "4.0,0.0,0.0", TestWorld.PLANKS, "6.0,0.0,0.0", TestWorld.PLANKS), blocks(preview));
    }

    @Test
    void printerEffectPayloadReachesTheClientAndShowsAtThePrinter(@TempDir Path dir) throws Exception {
        try (TestWorld world = new TestWorld(dir)) {
            ClientLevel client = Minecraft.getInstance().level;
            // The printer block (-10, 70, 3) has its centre at (-9.5, 70.5, 3.5), which the checks
            // below measure from.
            PacketDistributor.sendToPlayer(world.player, new CompletePortableStructurePrinterEffectPayload(new BlockPos(-10, 70, 3)));

            List<ClientLevel.ShownParticle> particles = client.getShownParticles();
            // Each particle sits 0.7 from that centre in the horizontal plane at the centre's
            // height and drifts straight up at 0.05; no two share a spot.
            assertEquals(8, particles.size());
            for (ClientLevel.ShownParticle particle : particles) {
                assertEquals(ParticleTypes.HAPPY_VILLAGER, particle.particle());
                assertEquals(70.5, particle.y());
                assertEquals(0.7, Math.hypot(particle.x() + 9.5, particle.z() - 3.5), 1e-9);
                assertEquals(List.of(0.0, 0.05, 0.0), List.of(particle.xSpeed(), particle.ySpeed(), particle.zSpeed()));
            }
            assertEquals(8, particles.stream().map(p -> key(new Vector3d(p.x(), p.y(), p.z()))).distinct().count());
            // Exactly one level-up sound plays, at the same block centre.
            ClientLevel.PlayedSound sound = client.getPlayedSounds().getFirst();
            assertEquals(1, client.getPlayedSounds().size());
            assertEquals(SoundEvents.PLAYER_LEVELUP, sound.sound());
            assertEquals(List.of(-9.5, 70.5, 3.5), List.of(sound.x(), sound.y(), sound.z()));
        }
    }
}
