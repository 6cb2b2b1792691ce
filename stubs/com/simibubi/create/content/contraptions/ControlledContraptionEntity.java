// Stand-in for Create's ControlledContraptionEntity: a contraption turned about one axis by a controller block.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ControlledContraptionEntity extends AbstractContraptionEntity {
    public static final EntityType<ControlledContraptionEntity> TYPE = BuiltInRegistries.ENTITY_TYPE.register(
            ResourceLocation.fromNamespaceAndPath("create", "controlled_contraption"),
            new EntityType<>(ControlledContraptionEntity::new, 1.0F, 1.0F));

    /** Position of the controlling block (e.g. a bearing); read by reflection, so keep the name. */
    protected BlockPos controllerPos;
    protected Direction.Axis rotationAxis;
    protected float angle;
    protected float prevAngle;

    public ControlledContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** A new entity carrying the contraption, with controllerPos set to the controller's block position. */
    public static ControlledContraptionEntity create(Level level, IControlContraption controller, Contraption contraption) {
        ControlledContraptionEntity entity = new ControlledContraptionEntity(TYPE, level);
        entity.controllerPos = controller.getBlockPosition();
        entity.setContraption(contraption);
        return entity;
    }

    /** The angle in degrees, interpolated between the previous and the current angle (1 gives the current one). */
    public float getAngle(float partialTicks) {
        // Create interpolates the short way round the circle; this stub does not, so going from
        // 350 to 10 at 0.5 gives 180.
        return prevAngle + (angle - prevAngle) * partialTicks;
    }

    /** Sets the current angle in degrees; the old one becomes the previous angle. */
    public void setAngle(float angle) {
        this.prevAngle = this.angle;
        this.angle = angle;
    }

    public void setRotationAxis(Direction.Axis rotationAxis) {
        this.rotationAxis = rotationAxis;
    }
}
