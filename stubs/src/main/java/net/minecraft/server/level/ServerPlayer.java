// Stand-in for Minecraft 1.20.1's ServerPlayer: its messages print on the server console.
package net.minecraft.server.level;

import java.io.PrintStream;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    private final PrintStream console;

    public ServerPlayer(EntityType<?> type, Level level, GameProfile profile, double x, double y, double z, PrintStream console) {
        super(type, level, profile, x, y, z);
        this.console = console;
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        // Prints the message to the given console stream, where Minecraft sends it to the player's
        // client.
        console.println("message to " + m_36316_().getName() + (actionBar ? " (action bar): " : ": ") + message.getString());
    }
}
