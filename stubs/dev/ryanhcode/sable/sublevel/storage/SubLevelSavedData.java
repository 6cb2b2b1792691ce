// Stand-in for Sable's sub-level storage: SavedData keeping every sub-level (id, name, pose, plot) with the world.
package dev.ryanhcode.sable.sublevel.storage;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SubLevelSavedData extends SavedData {
    public static final String ID = "sable_sublevels";

    private CompoundTag pending = new CompoundTag();
    private ServerSubLevelContainer container;

    public static SavedData.Factory<SubLevelSavedData> factory() {
        return new SavedData.Factory<>(SubLevelSavedData::new, SubLevelSavedData::load);
    }

    public static SubLevelSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        SubLevelSavedData data = new SubLevelSavedData();
        data.pending = tag.copy();
        return data;
    }

    /** Binds to the container and re-creates the saved sub-levels in it; later calls do nothing. */
    public void attach(ServerSubLevelContainer container) {
        if (this.container != null) {
            return;
        }
        this.container = container;
        ListTag entries = pending.getList("sub_levels", Tag.TAG_COMPOUND);
        pending = null;
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            if (!entry.hasUUID("id")) {
                continue;
            }
            ServerSubLevel subLevel;
            try {
                subLevel = container.addSubLevel(entry.getUUID("id"), entry.getInt("plot_index"), readPose(entry.getCompound("pose")));
            } catch (IllegalArgumentException duplicate) {
                continue;
            }
            if (entry.contains("name", Tag.TAG_STRING)) {
                subLevel.setName(entry.getString("name"));
            }
            subLevel.getPlot().load(entry.getCompound("plot"));
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        if (container == null) {
            CompoundTag unchanged = pending.copy();
            unchanged.getAllKeys().forEach(key -> tag.put(key, unchanged.get(key)));
            return tag;
        }
        ListTag entries = new ListTag();
        for (ServerSubLevel subLevel : container.getAllSubLevels()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", subLevel.getUniqueId());
            if (subLevel.getName() != null) {
                entry.putString("name", subLevel.getName());
            }
            entry.putInt("plot_index", subLevel.getPlot().getIndex());
            entry.put("pose", writePose(subLevel.logicalPose()));
            entry.put("plot", subLevel.getPlot().save());
            entries.add(entry);
        }
        tag.put("sub_levels", entries);
        return tag;
    }

    /** Sub-levels change without notice (poses are mutated in place), so the data is always written. */
    @Override
    public boolean isDirty() {
        return true;
    }

    private static CompoundTag writePose(Pose3d pose) {
        CompoundTag tag = new CompoundTag();
        tag.put("position", writeVector(pose.position()));
        CompoundTag orientation = writeVector(new Vector3d(pose.orientation().x, pose.orientation().y, pose.orientation().z));
        orientation.putDouble("w", pose.orientation().w);
        tag.put("orientation", orientation);
        tag.put("rotation_point", writeVector(pose.rotationPoint()));
        tag.put("scale", writeVector(pose.scale()));
        return tag;
    }

    private static Pose3d readPose(CompoundTag tag) {
        Pose3d pose = new Pose3d();
        readVector(tag.getCompound("position"), pose.position());
        CompoundTag orientation = tag.getCompound("orientation");
        if (orientation.contains("w")) {
            pose.orientation().set(new Quaterniond(orientation.getDouble("x"), orientation.getDouble("y"), orientation.getDouble("z"), orientation.getDouble("w")));
        }
        readVector(tag.getCompound("rotation_point"), pose.rotationPoint());
        readVector(tag.getCompound("scale"), pose.scale());
        return pose;
    }

    private static CompoundTag writeVector(Vector3d vector) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("x", vector.x);
        tag.putDouble("y", vector.y);
        tag.putDouble("z", vector.z);
        return tag;
    }

    /** Leaves the vector as it is when the tag is empty. */
    private static void readVector(CompoundTag tag, Vector3d dest) {
        if (!tag.isEmpty()) {
            dest.set(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
        }
    }
}
