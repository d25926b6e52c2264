/*
 * Checks how the mod's common config file is read into ModConfigValues at start and on reload, how
 * the skill id lists are merged and filtered, how full stamina drain triggers are matched, and
 * that a placeholder item is registered only when the efn mod is loaded.
 */
package com.lorrilor.efstaminaintegrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

class ModLoadingConfigTest {
    @TempDir
    Path dir;

    @Test
    void configFileIsReadAtStartAndOnReload() throws Exception {
        TestServer server = new TestServer(dir, """
                nightfallArtsExtraStaminaCost = 10.0
                nightfallArtsSkillIds = []
                nightfallArtsSkillIdsEditable = "efn:a;;efn:*"
                """);
        assertEquals(10.0, ModConfigValues.nightfallArtsExtraStaminaCost);
        // The editable string's entries are used, and the empty entry between the two semicolons
        // is dropped.
        assertEquals(Set.of("efn:a", "efn:*"), ModConfigValues.nightfallArtsSkillIds);
        // efn:* matches any efn skill.
        assertTrue(ModConfigValues.isNightfallArtSkill("efn:zansetsu"));
        assertFalse(ModConfigValues.isNightfallArtSkill("other:zansetsu"));

        server.writeConfig("""
                nightfallArtsStaminaEnabled = false
                nightfallArtsExtraStaminaCost = 3.0
                nightfallArtsSkillIds = []
                """);
        server.run("reload");
        assertFalse(ModConfigValues.nightfallArtsStaminaEnabled);
        assertEquals(3.0, ModConfigValues.nightfallArtsExtraStaminaCost);
        // Both lists empty: the defaults come back.
        assertTrue(ModConfigValues.isNightfallArtSkill("efn:mortal_blade"));
        assertFalse(ModConfigValues.isNightfallArtSkill("efn:a"));
    }

    @Test
    void invalidEditableEntriesAreDroppedAndValidOnesKept() throws Exception {
        new TestServer(dir, """
                nightfallArtsSkillIds = ["efn:listed"]
                nightfallArtsSkillIdsEditable = " EFN:Upper ,bad entry;:*\\nother:*;efn:a:b"
                """);
        // Commas, semicolons and the newline from the TOML \n escape all split entries. EFN:Upper
        // is trimmed and lowercased, while the entries with a space, with no namespace and with
        // two colons are dropped. Listed and editable entries are merged.
        assertEquals(Set.of("efn:listed", "efn:upper", "other:*"), ModConfigValues.nightfallArtsSkillIds);
    }

    @Test
    void fullStaminaDrainTriggersMatchBothIdForms() {
        // Matching ignores case and surrounding spaces, and it accepts the dotted entity form.
        assertTrue(ModConfigValues.isFullStaminaDrainTrigger("entity.efn.murasama_slash"));
        assertTrue(ModConfigValues.isFullStaminaDrainTrigger(" EFN:Murasama_Charging"));
        assertFalse(ModConfigValues.isFullStaminaDrainTrigger("efn:murasama"));
    }

    @Test
    void placeholderItemIsRegisteredOnlyWithNightfallAndWhereNoItemIs() throws Exception {
        ResourceLocation id = new ResourceLocation("efn", "hf_ingot_b");
        TestServer server = new TestServer(dir.resolve("with"), "");
        Item placeholder = ForgeRegistries.ITEMS.getValue(id);
        assertNotNull(placeholder);
        // Posted again, the item already under that id stays.
        server.server.getModLoader().getMods().forEach(mod -> mod.getModEventBus().post(new RegisterEvent(ForgeRegistries.ITEMS)));
        assertSame(placeholder, ForgeRegistries.ITEMS.getValue(id));
        // The second posting logs nothing new, so the fix marker appears once.
        assertEquals(1, server.count("[EFSI_NIGHTFALL_FIX]"));

        // Each server gets its own game dir, and with efn left out the id stays unregistered.
        new TestServer(dir.resolve("without"), "", "efn");
        assertFalse(ForgeRegistries.ITEMS.containsKey(id));
    }
}
