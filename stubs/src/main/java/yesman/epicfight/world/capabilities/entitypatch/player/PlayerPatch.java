// Stand-in for Epic Fight's PlayerPatch: a player's stamina, skill casting and event listeners.
package yesman.epicfight.world.capabilities.entitypatch.player;

import net.minecraft.world.entity.player.Player;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.entity.eventlistener.PlayerEventListener;
import yesman.epicfight.world.entity.eventlistener.SkillCastEvent;
import yesman.epicfight.world.entity.eventlistener.SkillConsumeEvent;

public class PlayerPatch extends LivingEntityPatch {
    private static final float MAX_STAMINA = 15.0F;
    private static final float STAMINA_REGEN_PER_TICK = 0.25F;

    private final Player original;
    private final PlayerEventListener eventListener = new PlayerEventListener();
    private float stamina = MAX_STAMINA;
    private int staminaRegenAwaitTicks;

    public PlayerPatch(Player original) {
        this.original = original;
    }

    public PlayerEventListener getEventListener() {
        return eventListener;
    }

    public Player getOriginal() {
        return original;
    }

    public float getStamina() {
        return stamina;
    }

    /**
     * Kept between 0 and MAX_STAMINA.
     */
    public void setStamina(float value) {
        stamina = Math.max(0.0F, Math.min(MAX_STAMINA, value));
    }

    public int getStaminaRegenAwaitTicks() {
        return staminaRegenAwaitTicks;
    }

    public void setStaminaRegenAwaitTicks(int ticks) {
        staminaRegenAwaitTicks = ticks;
    }

    /**
     * One game tick: the animation goes on, and stamina regains a little once the regen wait is
     * over.
     */
    public void tick() {
        getAnimator().tick();
        if (staminaRegenAwaitTicks > 0) {
            staminaRegenAwaitTicks--;
        } else {
            setStamina(stamina + STAMINA_REGEN_PER_TICK);
        }
    }

    /**
     * The cast listeners run first; a cancelled cast stops there. Then the consume listeners run,
     * a STAMINA skill takes the amount they leave from stamina, and the animation, if any, plays
     * for its ticks. Returns whether the cast went through.
     */
    public boolean castSkill(Skill skill, String animation, int animationTicks) {
        SkillCastEvent cast = new SkillCastEvent(this, new SkillContainer(this, skill));
        eventListener.triggerEvents(PlayerEventListener.EventType.SKILL_CAST_EVENT, cast);
        if (cast.isCanceled()) {
            return false;
        }
        SkillConsumeEvent consume = new SkillConsumeEvent(this, skill, skill.getResourceType(), skill.getConsumption());
        eventListener.triggerEvents(PlayerEventListener.EventType.SKILL_CONSUME_EVENT, consume);
        if ("STAMINA".equals(String.valueOf(consume.getResourceType()))) {
            setStamina(stamina - consume.getAmount());
        }
        if (animation != null) {
            getAnimator().playAnimation(animation, animationTicks);
        }
        return true;
    }
}
