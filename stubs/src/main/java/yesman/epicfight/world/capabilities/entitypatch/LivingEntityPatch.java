// Stand-in for Epic Fight's LivingEntityPatch: what Epic Fight keeps for a living entity, here
// its animator.
package yesman.epicfight.world.capabilities.entitypatch;

import yesman.epicfight.api.animation.Animator;

public class LivingEntityPatch {
    private final Animator animator = new Animator();

    public Animator getAnimator() {
        return animator;
    }
}
