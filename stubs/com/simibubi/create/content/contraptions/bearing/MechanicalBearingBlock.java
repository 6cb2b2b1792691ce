// Stand-in for Create's MechanicalBearingBlock: a block facing any of six sides that carries a mechanical bearing block entity.
package com.simibubi.create.content.contraptions.bearing;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class MechanicalBearingBlock extends Block {
    public static final MechanicalBearingBlock INSTANCE = BuiltInRegistries.BLOCK.register(
            ResourceLocation.fromNamespaceAndPath("create", "mechanical_bearing"), new MechanicalBearingBlock());

    public MechanicalBearingBlock() {
        super(BlockStateProperties.FACING);
        withBlockEntity(MechanicalBearingBlockEntity.TYPE);
    }
}
