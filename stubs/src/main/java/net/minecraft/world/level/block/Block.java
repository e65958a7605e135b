// Stand-in for Minecraft's Block: a named block whose states are the values of its one property, the
// first being its default (a block with no property has a single state), and the ids of all
// blocks' states, which Blocks lists.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final List<BlockState> states = new ArrayList<>();

    public Block(String name, String... propertyValues) {
        this.name = name;
        for (String value : propertyValues.length == 0 ? new String[] {""} : propertyValues)
            states.add(new BlockState(this, value));
    }

    public BlockState m_49966_() {
        return states.get(0);
    }

    /** The block's states, its default first. */
    public Stream<BlockState> states() {
        return states.stream();
    }

    /** The state's id. */
    public static int m_49956_(BlockState state) {
        return Blocks.STATES.indexOf(state);
    }

    /** The state with the id. */
    public static BlockState m_49803_(int id) {
        return Blocks.STATES.get(id);
    }

    @Override
    public String toString() {
        return name;
    }
}
