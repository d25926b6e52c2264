// Stand-in for Minecraft 1.20.1's Entity: type, level, id, position, age and Forge capabilities.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public class Entity {
    /**
     * Ticks this entity has lived.
     */
    public int f_19797_;

    private final EntityType<?> type;
    private final Level level;
    private final UUID uuid;
    private final double x;
    private final double y;
    private final double z;
    private final Map<Capability<?>, Object> capabilities = new HashMap<>();

    public Entity(EntityType<?> type, Level level, UUID uuid, double x, double y, double z) {
        this.type = type;
        this.level = level;
        this.uuid = uuid;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Level m_9236_() {
        return level;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public UUID m_20148_() {
        return uuid;
    }

    /**
     * Squared distance to the other entity.
     */
    public double m_20280_(Entity other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        return LazyOptional.of((T) capabilities.get(capability));
    }

    /**
     * What Forge's capability attaching does for this entity; a later value replaces an earlier one.
     */
    public <T> void attachCapability(Capability<T> capability, T value) {
        capabilities.put(capability, value);
    }
}
