// Stand-in for Epic Fight's Animator: one layer, whose player plays one animation at a time.
package yesman.epicfight.api.animation;

public class Animator {
    private final AnimationPlayer player = new AnimationPlayer();

    /**
     * The main layer's player, whatever is asked for.
     */
    public AnimationPlayer getPlayerFor(Object animation) {
        return player;
    }

    public void playAnimation(String animation, int ticks) {
        player.play(animation, ticks);
    }

    public void tick() {
        player.tick();
    }
}
