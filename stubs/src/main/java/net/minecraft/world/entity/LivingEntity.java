// Stand-in for Minecraft 1.20.1's LivingEntity: both hands and health.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    /**
     * A fixed maximum; Minecraft reads max health from each entity's attributes.
     */
    public static final float MAX_HEALTH = 20.0F;

    public ItemStack mainHand = ItemStack.EMPTY;
    public ItemStack offHand = ItemStack.EMPTY;
    public float health = MAX_HEALTH;

    public LivingEntity(EntityType<?> type, Level level, UUID uuid, double x, double y, double z) {
        super(type, level, uuid, x, y, z);
    }

    public ItemStack m_21205_() {
        return mainHand;
    }

    public ItemStack m_21206_() {
        return offHand;
    }
}
