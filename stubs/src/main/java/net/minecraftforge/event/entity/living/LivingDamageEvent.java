// Stand-in for Forge's LivingDamageEvent: the amount a hit takes from health; cancelled, it deals nothing.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class LivingDamageEvent extends LivingEvent {
    public LivingDamageEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity, source, amount);
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }
}
