// Stand-in for Sable's SubLevelSchematicSerializationContext: per-thread bounds, transforms and id mappings of a schematic save or placement.
package dev.ryanhcode.sable.api.schematic;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import it.unimi.dsi.fastutil.Function;
import net.minecraft.core.BlockPos;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public class SubLevelSchematicSerializationContext {
    private static final ThreadLocal<SubLevelSchematicSerializationContext> CURRENT = new ThreadLocal<>();

    public enum Type {
        SAVE,
        PLACE
    }

    /** How one sub-level is carried over: its pose, its id on the other side, and its block-position transform. */
    public record SchematicMapping(Vector3dc position, Quaterniondc orientation, UUID newUUID, Function<BlockPos, BlockPos> transform) {
    }

    private final BoundingBox3i boundingBox;
    private final Map<UUID, SchematicMapping> mappings = new LinkedHashMap<>();
    private Function<BlockPos, BlockPos> placeTransform;
    private Function<BlockPos, BlockPos> setupTransform;

    public SubLevelSchematicSerializationContext(Type type, BoundingBox3i boundingBox) {
        this.boundingBox = boundingBox;
    }

    /** Sets (or with null clears) this thread's current context. */
    public static void setCurrentContext(SubLevelSchematicSerializationContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    public BoundingBox3i getBoundingBox() {
        return boundingBox;
    }

    /** Mutable: keyed by the sub-level id on the source side. */
    public Map<UUID, SchematicMapping> getMappings() {
        return mappings;
    }

    public Function<BlockPos, BlockPos> getPlaceTransform() {
        return placeTransform;
    }

    public void setPlaceTransform(Function<BlockPos, BlockPos> placeTransform) {
        this.placeTransform = placeTransform;
    }

    public void setSetupTransform(Function<BlockPos, BlockPos> setupTransform) {
        this.setupTransform = setupTransform;
    }
}
