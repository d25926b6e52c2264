// Stand-in for Epic Fight's SkillContainer: a skill in a player's hands.
package yesman.epicfight.skill;

import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public class SkillContainer {
    private final PlayerPatch executor;
    private final Skill skill;

    public SkillContainer(PlayerPatch executor, Skill skill) {
        this.executor = executor;
        this.skill = skill;
    }

    public PlayerPatch getExecutor() {
        return executor;
    }

    public Skill getSkill() {
        return skill;
    }
}
