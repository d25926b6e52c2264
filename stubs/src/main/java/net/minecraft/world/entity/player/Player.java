// Stand-in for Minecraft 1.20.1's Player: a living entity with a game profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final GameProfile profile;

    public Player(EntityType<?> type, Level level, GameProfile profile, double x, double y, double z) {
        super(type, level, profile.getId(), x, y, z);
        this.profile = profile;
    }

    public GameProfile m_36316_() {
        return profile;
    }

    /**
     * Shows a message to this player, on the action bar when the flag is set; a player with no
     * connection sees nothing.
     */
    public void m_5661_(Component message, boolean actionBar) {
    }
}
