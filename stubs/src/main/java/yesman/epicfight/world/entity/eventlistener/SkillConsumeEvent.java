// Stand-in for Epic Fight's SkillConsumeEvent: what a cast is about to take from a resource.
package yesman.epicfight.world.entity.eventlistener;

import yesman.epicfight.skill.Skill;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public class SkillConsumeEvent {
    private final PlayerPatch playerPatch;
    private final Skill skill;
    private final Object resourceType;
    private float amount;

    public SkillConsumeEvent(PlayerPatch playerPatch, Skill skill, Object resourceType, float amount) {
        this.playerPatch = playerPatch;
        this.skill = skill;
        this.resourceType = resourceType;
        this.amount = amount;
    }

    public PlayerPatch getPlayerPatch() {
        return playerPatch;
    }

    public Skill getSkill() {
        return skill;
    }

    public Object getResourceType() {
        return resourceType;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }
}
