// Stand-in for Epic Fight's AnimationPlayer: the playing animation, by its id, until its ticks run out.
package yesman.epicfight.api.animation;

public class AnimationPlayer {
    private String animation;
    private int remainingTicks;

    /**
     * Null when nothing plays.
     */
    public String getAnimation() {
        return animation;
    }

    void play(String animation, int ticks) {
        this.animation = ticks > 0 ? animation : null;
        this.remainingTicks = ticks;
    }

    void tick() {
        if (animation != null && --remainingTicks <= 0) {
            animation = null;
        }
    }
}
