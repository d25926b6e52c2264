/*
 * Drives a test server with the default config through console commands to check when the mod
 * blocks damage and skill casts: the Murasama arts cooldown, the no-damage rules for Yamato
 * holders and summoned entities, and the windows Yamato skills open. Each test gets a fresh server
 * with zombie Z ten blocks out on x, and players join at the origin with 15 stamina.
 */
package com.lorrilor.efstaminaintegrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CombatTest {
    /**
     * The reply when LivingAttackEvent stopped the hit on Z before any health was lost.
     */
    private static final String BLOCKED = "hit on Z stopped at attack: dealt 0.0, health 20.0";

    @TempDir
    Path dir;
    private TestServer server;

    @BeforeEach
    void start() throws Exception {
        server = new TestServer(dir, "");
        server.run("spawn minecraft:zombie Z 10 0 0");
    }

    @Test
    void murasamaArtsGoOnCooldownWhenTheirAnimationEnds() {
        server.run("join A", "hold A efn:murasama");
        // The cast plays the charge animation for 10 ticks, and stamina drops from 15 to 8.
        assertEquals("A cast efn:murasama: ok, stamina 8.0", server.run("skill A efn:murasama STAMINA 1 efn:murasama_charge 10"));
        server.run("tick");
        assertTrue(server.run("status A").startsWith("A stamina=0.0 regenWait=59 "));
        server.run("tick 10");
        // At game time 11 the animation has ended and the cooldown runs, so the cast is refused
        // and one action-bar message shows 30s.
        assertEquals("A cast efn:murasama: cancelled, stamina 0.0", server.run("skill A efn:murasama STAMINA 1"));
        assertEquals(1, server.count("message to A (action bar): Murasama arts cooldown: 30s remaining"));
        assertEquals(BLOCKED, server.run("anim A efn:murasama_slash 5", "hit A Z player 1"));

        // The cooldown ends 600 ticks after the animation, at game time 611.
        server.run("tick 599");
        // Game time is now 610, one tick short of the end, so 1s shows and the cast is still
        // refused.
        assertEquals(1, server.count("Murasama arts cooldown: 1s remaining"));
        assertTrue(server.run("skill A efn:murasama STAMINA 1").contains("cancelled"));
        server.run("tick");
        assertTrue(server.run("skill A efn:murasama STAMINA 1").contains(": ok"));
    }

    @Test
    void murasamaCastWithoutItsAnimationStartsTheCooldownFiveTicksLater() {
        server.run("join B", "hold B efn:hf_blade", "skill B efn:murasama STAMINA 1", "tick 4");
        // With no charge animation, the cooldown has not started four ticks after the cast.
        assertEquals(0, server.count("Murasama arts cooldown"));
        server.run("tick");
        assertEquals(1, server.count("message to B (action bar): Murasama arts cooldown: 30s remaining"));
    }

    @Test
    void yamatoHoldersAndSummonedEntitiesDealNothing() {
        // Y is at the origin and P is 200 blocks away. S is at Z's spot, and E and F are 128 and
        // 128.5 blocks from Y.
        server.run("join Y", "hold Y efn:yamato offhand", "join P 200 0 0", "spawn efn:summoned_sword S 10 0 0",
                "spawn minecraft:zombie E 128 0 0", "spawn minecraft:zombie F 0 0 128.5");
        assertEquals(BLOCKED, server.run("hit Y Z player 1"));
        assertEquals(BLOCKED, server.run("hit - Z mob 1 S"));
        assertEquals(BLOCKED, server.run("hit - Z efn.judgementcut_normal 1"));
        assertEquals(BLOCKED, server.run("hit - Z magic 1"));
        // E at 128 blocks is still inside the blocked range, and F at 128.5 is outside it.
        assertEquals("hit on E stopped at attack: dealt 0.0, health 20.0", server.run("hit - E magic 1"));
        assertEquals("hit on F: dealt 1.0, health 19.0", server.run("hit - F magic 1"));
        assertEquals("hit on Z: dealt 1.0, health 19.0", server.run("hit P Z player 1"));
        // Counted over all output, only the hit on F reaches the damage phase with msgId 'magic'.
        assertEquals(1, server.count("[EFSI_YAMATO_TRACE] phase=damage blocked=false amount=1.0 msgId='magic'"));
    }

    @Test
    void yamatoSkillsOpenTheNoDamageWindowAndJudgementCutEndTheAllowWindow() {
        server.run("join C", "skill C efn:yamato_dash COOLDOWN 0");
        assertEquals(BLOCKED, server.run("hit C Z player 1"));
        server.run("skill C efn:judgementcutend COOLDOWN 0");
        assertEquals("hit on Z: dealt 1.0, health 19.0", server.run("hit C Z player 1"));

        // A new dash blocks hits for the next 79 ticks, and on the 80th tick they land again.
        server.run("tick", "skill C efn:yamato_dash COOLDOWN 0", "tick 79");
        assertEquals("hit on Z stopped at attack: dealt 0.0, health 19.0", server.run("hit C Z player 1"));
        server.run("tick");
        assertEquals("hit on Z: dealt 1.0, health 18.0", server.run("hit C Z player 1"));
    }

    @Test
    void judgementCutEndIsExceptedFromTheJudgementCutRules() {
        server.run("join Y", "hold Y efn:yamato", "join P 200 0 0");
        assertEquals(BLOCKED, server.run("hit - Z efn.judgementcut 1"));
        assertEquals("hit on Z: dealt 1.0, health 19.0", server.run("hit - Z efn.judgementcutend 1"));
        // While Y plays the judgement cut animation even far-off P is stopped, and the end
        // animation lets P through.
        assertEquals("hit on Z stopped at attack: dealt 0.0, health 19.0", server.run("anim Y efn:judgementcut 20", "hit P Z player 1"));
        assertEquals("hit on Z: dealt 1.0, health 18.0", server.run("anim Y efn:judgementcutend 20", "hit P Z player 1"));
        // Right after the end animation starts, attacker-less magic near Y is still blocked; one
        // tick later it lands.
        assertEquals("hit on Z stopped at attack: dealt 0.0, health 18.0", server.run("hit - Z magic 1"));
        assertEquals("hit on Z: dealt 1.0, health 17.0", server.run("tick", "hit - Z magic 1"));
        assertEquals("hit on Z: dealt 1.0, health 16.0", server.run("hit Y Z player 1"));
    }

    @Test
    void yamatoSpecialCastsAreDisabledForHolders() {
        server.run("join H", "hold H efn:yamato_end", "join N");
        // Only the holder's summon sword is refused, and stamina stays 15 because these COOLDOWN
        // casts drain none.
        assertEquals("H cast efn:summon_sword: cancelled, stamina 15.0", server.run("skill H efn:summon_sword COOLDOWN 0"));
        assertEquals("N cast efn:summon_sword: ok, stamina 15.0", server.run("skill N efn:summon_sword COOLDOWN 0"));
        assertEquals("H cast efn:judgementcutend: ok, stamina 15.0", server.run("skill H efn:judgementcutend COOLDOWN 0"));
    }
}
