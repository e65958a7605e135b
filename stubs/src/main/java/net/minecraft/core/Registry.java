// Stand-in for Minecraft's Registry: entries in a fixed order, an entry's id being its place in it.
package net.minecraft.core;

import java.util.List;
import java.util.stream.Stream;

public class Registry<T> {
    private final List<T> entries;

    public Registry(List<T> entries) {
        this.entries = entries;
    }

    public int m_7447_(T entry) {
        return entries.indexOf(entry);
    }

    public T m_7942_(int id) {
        return entries.get(id);
    }

    public Stream<T> stream() {
        return entries.stream();
    }
}
