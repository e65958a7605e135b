// Stand-in for Minecraft's PlayerList: here only the view distance.
package net.minecraft.server.players;

public class PlayerList {
    public int m_11312_() {
        return 10;
    }
}
