// Stand-in for Forge's PlayerEvent and the player events that the mod listens to.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityEvent;

public class PlayerEvent extends EntityEvent {
    public PlayerEvent(Player player) {
        super(player);
    }

    @Override
    public Player getEntity() {
        return (Player) super.getEntity();
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        public PlayerRespawnEvent(Player player) {
            super(player);
        }
    }

    /**
     * The player after a respawn, whose data was copied from the one before.
     */
    public static class Clone extends PlayerEvent {
        public Clone(Player player) {
            super(player);
        }
    }
}
