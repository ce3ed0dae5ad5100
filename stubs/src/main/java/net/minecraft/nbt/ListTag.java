// Stand-in for Minecraft's net.minecraft.nbt.ListTag: an ordered NBT list (type 9) that may hold any tags; only NbtIo.write requires one element type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() {
        this.list = new ArrayList<>();
    }

    /** Copies the element references (not the elements) of the given list. */
    public ListTag(List<? extends Tag> elements) {
        this.list = new ArrayList<>(elements.size());
        elements.forEach(this::add);
    }

    private static Tag check(Tag tag) {
        Objects.requireNonNull(tag, "tag");
        if (tag.getId() == TAG_END) throw new IllegalArgumentException("An end tag cannot be a list element");
        return tag;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, check(tag));
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, check(tag));
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.list.add(tag.copy());
        return copy;
    }

    /** The shared element type id, TAG_END for an empty list, or -1 when the elements have different types. */
    public int identifyElementType() {
        if (list.isEmpty()) return TAG_END;
        byte type = list.get(0).getId();
        for (Tag tag : list) if (tag.getId() != type) return -1;
        return type;
    }

    private Tag at(int index) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    /** The element itself when it is a compound, else a new detached empty compound. */
    public CompoundTag getCompoundOrEmpty(int index) {
        return at(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public String getStringOr(int index, String defaultValue) {
        return at(index) instanceof StringTag tag ? tag.value() : defaultValue;
    }

    public double getDoubleOr(int index, double defaultValue) {
        return at(index) instanceof NumericTag tag ? tag.doubleValue() : defaultValue;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ListTag tag && list.equals(tag.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        return list.stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]"));
    }
}
