// Stand-in for Minecraft 1.20.1's DamageSource: message id, direct entity and attacker.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String messageId;
    private final Entity directEntity;
    private final Entity attacker;

    /**
     * Minecraft takes a damage type here, not a message id.
     */
    public DamageSource(String messageId, Entity directEntity, Entity attacker) {
        this.messageId = messageId;
        this.directEntity = directEntity;
        this.attacker = attacker;
    }

    public Entity m_7640_() {
        return directEntity;
    }

    public Entity m_7639_() {
        return attacker;
    }

    public String m_19385_() {
        return messageId;
    }
}
