// Stand-in for Epic Fight's SkillCastEvent: a player is about to cast a skill; cancelled, it does not.
package yesman.epicfight.world.entity.eventlistener;

import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public class SkillCastEvent {
    private final PlayerPatch playerPatch;
    private final SkillContainer skillContainer;
    private boolean canceled;

    public SkillCastEvent(PlayerPatch playerPatch, SkillContainer skillContainer) {
        this.playerPatch = playerPatch;
        this.skillContainer = skillContainer;
    }

    public PlayerPatch getPlayerPatch() {
        return playerPatch;
    }

    public SkillContainer getSkillContainer() {
        return skillContainer;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
