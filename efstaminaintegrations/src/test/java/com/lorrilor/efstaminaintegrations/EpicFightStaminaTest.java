/*
 * Checks the extra stamina the mod takes for Nightfall arts on Epic Fight skill casts, when its
 * listeners get onto player patches, and the full drain some Murasama skills cause. Most tests use
 * EXTRA_4_DEBUG, so the extra is 4, zansetsu and every wild: skill count as arts, and stamina
 * events print a debug line. In these tests stamina starts at 15 and gains 0.25 a tick.
 */
package com.lorrilor.efstaminaintegrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;
import yesman.epicfight.world.entity.eventlistener.PlayerEventListener;
import yesman.epicfight.world.entity.eventlistener.SkillConsumeEvent;

class EpicFightStaminaTest {
    private static final String EXTRA_4_DEBUG = """
            nightfallArtsExtraStaminaCost = 4.0
            nightfallArtsSkillIds = ["efn:zansetsu", "wild:*"]
            debugLogStaminaEvents = true
            """;

    @TempDir
    Path dir;

    @Test
    void listenersAreOnThePatchAfterJoinRespawnAndEvery40Ticks() throws Exception {
        TestServer server = new TestServer(dir, EXTRA_4_DEBUG);
        server.run("join A");
        // COOLDOWN costs no stamina, so 15 − 4 = 11 shows that the listener drained the extra.
        assertEquals("A cast efn:zansetsu: ok, stamina 11.0", server.run("skill A efn:zansetsu COOLDOWN 1"));
        server.run("tick", "respawn A");
        // The patch given on respawn is new and full again, and it gets the listener too.
        assertEquals("A cast efn:zansetsu: ok, stamina 11.0", server.run("skill A efn:zansetsu COOLDOWN 1"));

        Player player = (Player) server.server.entity("A");
        // A bare patch put on by hand has no listener before the check at tick 40, so at game time
        // 39 no extra is drained.
        player.attachCapability(EpicFightCapabilities.CAPABILITY_ENTITY, new PlayerPatch(player));
        server.run("tick 38");
        assertEquals("A cast efn:zansetsu: ok, stamina 15.0", server.run("skill A efn:zansetsu COOLDOWN 1"));
        server.run("tick");
        // At game time 40 the listener is back on.
        assertEquals("A cast efn:zansetsu: ok, stamina 11.0", server.run("skill A efn:zansetsu COOLDOWN 1"));
        assertEquals(1, server.count("[EFSI_ATTACH]"));
    }

    @Test
    void withoutEpicFightNothingAttachesAndTheServerGoesOn() throws Exception {
        TestServer server = new TestServer(dir, "", "epicfight");
        // With Epic Fight left out, the server keeps ticking and a cast only reports the missing
        // patch.
        assertEquals("game time 40", server.run("join A", "hold A efn:murasama", "tick 40"));
        assertEquals("no Epic Fight patch: A", server.run("skill A efn:murasama STAMINA 1"));
        assertEquals(0, server.count("[EFSI_ATTACH]"));
    }

    @Test
    void nightfallArtsCostTheConfiguredExtra() throws Exception {
        TestServer server = new TestServer(dir, EXTRA_4_DEBUG);
        server.run("join A", "join B", "join C", "join D");
        // The cast drains the extra from the patch, so the consume event leaves the cost as it is.
        assertEquals("A cast efn:zansetsu: ok, stamina 9.0", server.run("skill A efn:zansetsu STAMINA 2"));
        assertEquals("B cast wild:thing: ok, stamina 9.0", server.run("skill B wild:thing STAMINA 2"));
        // murasama_dash pays the extra too, though neither configured entry names it.
        assertEquals("C cast efn:murasama_dash: ok, stamina 9.0", server.run("skill C efn:murasama_dash STAMINA 2"));
        // efn:other is not an art, so 15 − 2 = 13, and a COOLDOWN cast costs nothing.
        assertEquals("D cast efn:other: ok, stamina 13.0", server.run("skill D efn:other STAMINA 2"));
        assertEquals("D cast efn:other: ok, stamina 13.0", server.run("skill D efn:other COOLDOWN 2"));
        // A consume event with no cast raises the cost by the extra and drains nothing.
        PlayerPatch patch = (PlayerPatch) server.server.entity("A").getCapability(EpicFightCapabilities.CAPABILITY_ENTITY).resolve().get();
        SkillConsumeEvent consume = new SkillConsumeEvent(patch, new Skill(new ResourceLocation("efn", "zansetsu"), "STAMINA", 2.0F), "STAMINA", 2.0F);
        server.run("tick");
        patch.getEventListener().triggerEvents(PlayerEventListener.EventType.SKILL_CONSUME_EVENT, consume);
        // The event cost becomes 2 + 4 = 6, while stamina is only A's 9.0 plus one tick's 0.25.
        assertEquals(6.0F, consume.getAmount());
        assertEquals(9.25F, patch.getStamina());
        assertEquals(1, server.count("[EF Stamina Debug] skill='efn:zansetsu' weapon='' base=2.0 nightfallArt=true extra=4.0 final=6.0 mode=event_stamina"));

        server.writeConfig("nightfallArtsStaminaEnabled = false\n");
        server.run("reload", "tick");
        // D had 13.0 and two ticks bring it to 13.5. With arts disabled the cast takes only its
        // base 2, which leaves 11.5.
        assertEquals("D cast efn:zansetsu: ok, stamina 11.5", server.run("skill D efn:zansetsu STAMINA 2"));
    }

    @Test
    void murasamaChargingAndSlashEmptyStamina() throws Exception {
        TestServer server = new TestServer(dir, "");
        server.run("join A", "join B", "skill A efn:murasama_charging COOLDOWN 0", "skill B efn:murasama_slash COOLDOWN 0");
        // These two skills empty stamina at once and set a 60-tick regen wait.
        assertTrue(server.run("status A").startsWith("A stamina=0.0 regenWait=60 "));
        assertTrue(server.run("status B").startsWith("B stamina=0.0 regenWait=60 "));
    }

    @Test
    void extraIsDrainedOnceAPlayerSkillAndTick() throws Exception {
        TestServer server = new TestServer(dir, EXTRA_4_DEBUG);
        server.run("join A");
        assertEquals("A cast efn:zansetsu: ok, stamina 11.0", server.run("skill A efn:zansetsu COOLDOWN 0"));
        // A second cast of the same skill in the same tick drains no second extra, but a different
        // skill does, giving 11 − 4 = 7; after a tick, 7.25 − 4 = 3.25.
        assertEquals("A cast efn:zansetsu: ok, stamina 11.0", server.run("skill A efn:zansetsu COOLDOWN 0"));
        assertEquals("A cast wild:other: ok, stamina 7.0", server.run("skill A wild:other COOLDOWN 0"));
        server.run("tick");
        assertEquals("A cast efn:zansetsu: ok, stamina 3.25", server.run("skill A efn:zansetsu COOLDOWN 0"));
    }

    @Test
    void staminaPathIsTakenByResourceTypeText() throws Exception {
        TestServer server = new TestServer(dir, EXTRA_4_DEBUG);
        server.run("join A", "join B", "join C",
                "skill A efn:zansetsu stamina 2", "skill B efn:zansetsu Resource.STAMINA 2", "skill C efn:zansetsu STAMINA_REGEN 2");
        // The count covers all output, so exactly two of these three resource texts took the event
        // stamina path.
        assertEquals(2, server.count("mode=event_stamina"));
    }
}
