// Stand-in for Minecraft's ListTag: an NBT list whose elements all share one type id. The type is
// fixed by the first element and cleared when the list becomes empty again.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Offers only append and remove by index; Minecraft's ListTag also supports set, insert and clear.
 */
public final class ListTag implements Tag, Iterable<Tag> {
    private final List<Tag> elements = new ArrayList<>();
    private byte elementType = TAG_END;

    public ListTag() {
    }

    /** Appends; throws UnsupportedOperationException when the element type does not match. */
    public boolean add(Tag tag) {
        if (elementType != TAG_END && tag.getId() != elementType) {
            throw new UnsupportedOperationException(
                    "Trying to add tag of type " + tag.getId() + " to list of " + elementType);
        }
        elementType = tag.getId();
        return elements.add(tag);
    }

    public Tag get(int index) {
        return elements.get(index);
    }

    public Tag remove(int index) {
        Tag removed = elements.remove(index);
        if (elements.isEmpty()) {
            elementType = TAG_END;
        }
        return removed;
    }

    public int size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public byte getElementType() {
        return elementType;
    }

    /** The element as a compound, or a new empty compound when out of range or not a compound. */
    public CompoundTag getCompound(int index) {
        return inRange(index) && elements.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /**
     * A non-string element gives "" here; Minecraft's ListTag returns that element's text form
     * instead.
     */
    public String getString(int index) {
        return inRange(index) && elements.get(index) instanceof StringTag s ? s.getAsString() : "";
    }

    public int getInt(int index) {
        return inRange(index) && elements.get(index) instanceof IntTag i ? i.getAsInt() : 0;
    }

    public double getDouble(int index) {
        return inRange(index) && elements.get(index) instanceof DoubleTag d ? d.getAsDouble() : 0.0D;
    }

    private boolean inRange(int index) {
        return index >= 0 && index < elements.size();
    }

    @Override
    public Iterator<Tag> iterator() {
        // The iterator refuses remove here, while Minecraft's list-backed ListTag allows removing
        // through it.
        return Collections.unmodifiableList(elements).iterator();
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag element : elements) {
            copy.add(element.copy());
        }
        return copy;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(elementType);
        output.writeInt(elements.size());
        for (Tag element : elements) {
            element.write(output);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ListTag l && l.elements.equals(elements);
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < elements.size(); i++) {
            text.append(i == 0 ? "" : ",").append(elements.get(i));
        }
        return text.append(']').toString();
    }
}
