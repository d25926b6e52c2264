// Stand-in for Minecraft 1.20.1's Level on a server: its players and game time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

public class Level {
    public final List<Player> players = new ArrayList<>();
    public long gameTime;

    public boolean m_5776_() {
        return false;
    }

    public List<? extends Player> m_6907_() {
        return players;
    }

    public long m_46467_() {
        return gameTime;
    }
}
