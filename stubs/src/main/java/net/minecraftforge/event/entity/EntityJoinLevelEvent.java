// Stand-in for Forge's EntityJoinLevelEvent: an entity was added to the level.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;

public class EntityJoinLevelEvent extends EntityEvent {
    public EntityJoinLevelEvent(Entity entity) {
        super(entity);
    }
}
