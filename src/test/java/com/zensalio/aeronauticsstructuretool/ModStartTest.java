package com.zensalio.aeronauticsstructuretool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import host.ExampleHost;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModStartTest {

    @Test
    void exampleHostRunsToItsEnd(@TempDir Path gameDir) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            ExampleHost.main(new String[]{gameDir.toString()});
        } finally {
            System.setOut(original);
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        original.print(printed);
        assertTrue(printed.contains("constructed " + AeronauticsStructureToolMod.class.getName()), printed);
        assertTrue(printed.contains("items: create_aeronautics_toolgun:magnetic_gun"), printed);
        assertTrue(printed.contains("ticked to game time 20"), printed);
        assertTrue(printed.contains("saved and stopped"), printed);
    }

    @Test
    void onlyTheCreativeGunCountsAsCreative() throws Exception {
        ExampleHost.loadMod();
        ItemStack standard = new ItemStack(ModItems.MAGNETIC_GUN.get());
        ItemStack creative = new ItemStack(ModItems.CREATIVE_MAGNETIC_GUN.get());
        assertFalse(ModItems.isCreativeMagneticGun(standard));
        assertTrue(ModItems.isCreativeMagneticGun(creative));
        assertFalse(ModItems.isCreativeMagneticGun(ItemStack.EMPTY));
        assertTrue(standard.getMaxDamage() > 0);
        assertEquals(0, creative.getMaxDamage());
    }
}
