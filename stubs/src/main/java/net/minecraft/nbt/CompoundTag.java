// Stand-in for Minecraft's CompoundTag: named values, a missing one read as 0, "" or an empty list.
package net.minecraft.nbt;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A long read as int, or an int read as long, gives 0 here; Minecraft converts between numeric
 * tags.
 */
public class CompoundTag implements Serializable {
    private final Map<String, Object> values = new HashMap<>();

    public void m_128362_(String key, UUID value) {
        values.put(key, value);
    }

    public void m_128359_(String key, String value) {
        values.put(key, value);
    }

    public void m_128356_(String key, long value) {
        values.put(key, value);
    }

    public void m_128405_(String key, int value) {
        values.put(key, value);
    }

    public void m_128365_(String key, ListTag value) {
        values.put(key, value);
    }

    public UUID m_128342_(String key) {
        return (UUID) values.get(key);
    }

    public String m_128461_(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    public long m_128454_(String key) {
        return values.get(key) instanceof Long l ? l : 0L;
    }

    public int m_128451_(String key) {
        return values.get(key) instanceof Integer i ? i : 0;
    }

    /** Only lists of compounds (type 10) are held here. */
    public ListTag m_128437_(String key, int type) {
        return type == 10 && values.get(key) instanceof ListTag list ? list : new ListTag();
    }
}
