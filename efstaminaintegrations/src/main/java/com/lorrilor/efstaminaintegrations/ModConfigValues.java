/*
 * Holds the mod's stamina settings: a Forge config spec is built once during static
 * initialisation, and on each config event for that spec its values are copied into public static
 * fields that other code reads. Skill selectors come from two sources, a validated list and a
 * free-text string, which are parsed, lowercased and merged, falling back to built-in defaults
 * when both are empty. isNightfallArtSkill matches skill IDs against those selectors, exactly or
 * by namespace wildcard, and isFullStaminaDrainTrigger matches a fixed trigger set in colon or
 * "entity." dotted form.
 */
package com.lorrilor.efstaminaintegrations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

@Mod.EventBusSubscriber(modid = EFStaminaIntegrationsMod.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModConfigValues {
    /**
     * Namespace rule for "ns:*" selectors; inputs are lowercased before being tested, so uppercase
     * entries still pass.
     */
    private static final String NAMESPACE_PATTERN = "^[a-z0-9_.-]+$";
    private static final Set<String> DEFAULT_NIGHTFALL_ARTS = Set.of(
            "efn:murasama",
            "efn:murasama_passive",
            "efn:murasama_parry",
            "efn:murasama_dodge",
            "efn:zansetsu",
            "efn:mortal_blade",
            "efn:yamato");
    /**
     * Fixed, not configurable; colon and dotted forms are both listed even though dotted forms are
     * also converted during lookup.
     */
    private static final Set<String> FULL_STAMINA_DRAIN_TRIGGERS = Set.of(
            "entity.efn.murasama_charging",
            "efn:murasama_charging",
            "entity.efn.murasama_slash",
            "efn:murasama_slash");
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    private static final ForgeConfigSpec.BooleanValue NIGHTFALL_ARTS_STAMINA_ENABLED_VALUE = BUILDER
            .comment("Enable additional stamina drain for Epic Fight Nightfall arts skills.")
            .define("nightfallArtsStaminaEnabled", true);
    private static final ForgeConfigSpec.DoubleValue NIGHTFALL_ARTS_EXTRA_STAMINA_COST_VALUE = BUILDER
            .comment("Extra stamina added to the normal Epic Fight stamina cost for Nightfall arts skills.",
                    "Final cost for Nightfall arts = base Epic Fight stamina + this extra value.")
            .defineInRange("nightfallArtsExtraStaminaCost", 6.0D, 0.0D, 100.0D);
    /**
     * The element validator accepts only strings that pass isValidIdentifierOrWildcard.
     */
    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> NIGHTFALL_ARTS_SKILL_IDS_VALUE = BUILDER
            .comment("Nightfall arts skill IDs.", "Supports exact IDs and namespace wildcard entries like efn:*.")
            .defineListAllowEmpty("nightfallArtsSkillIds", new ArrayList<>(DEFAULT_NIGHTFALL_ARTS),
                    value -> value instanceof String stringValue && isValidIdentifierOrWildcard(stringValue));
    private static final ForgeConfigSpec.ConfigValue<String> NIGHTFALL_ARTS_SKILL_IDS_EDITABLE_VALUE = BUILDER
            .comment("In-game editable skill IDs. Split entries with comma, semicolon, or newline.")
            .define("nightfallArtsSkillIdsEditable", "");
    private static final ForgeConfigSpec.BooleanValue DEBUG_LOG_STAMINA_EVENTS_VALUE = BUILDER
            .comment("Enable debug logs for Nightfall arts stamina handling.")
            .define("debugLogStaminaEvents", false);
    public static final ForgeConfigSpec SPEC = BUILDER.build();

    /**
     * Mirrors of the config values; their initial values match the spec defaults, so reads before
     * the first load see the same settings.
     */
    public static boolean nightfallArtsStaminaEnabled = true;
    public static double nightfallArtsExtraStaminaCost = 6.0D;
    public static Set<String> nightfallArtsSkillIds = DEFAULT_NIGHTFALL_ARTS;
    public static boolean debugLogStaminaEvents = false;

    private ModConfigValues() {
    }

    @SubscribeEvent
    static void onLoad(ModConfigEvent event) {
        // Config events for any other spec are ignored.
        if (event.getConfig().getSpec() != SPEC) {
            return;
        }

        nightfallArtsStaminaEnabled = NIGHTFALL_ARTS_STAMINA_ENABLED_VALUE.get();
        nightfallArtsExtraStaminaCost = NIGHTFALL_ARTS_EXTRA_STAMINA_COST_VALUE.get();
        // Example: list empty and editable text "efn:foo; modx:*" gives {efn:foo, modx:*}; if both
        // are empty, mergeSelectors returns the defaults.
        nightfallArtsSkillIds = mergeSelectors(
                parseSelectors(NIGHTFALL_ARTS_SKILL_IDS_VALUE.get()),
                parseSelectors(NIGHTFALL_ARTS_SKILL_IDS_EDITABLE_VALUE.get()));
        debugLogStaminaEvents = DEBUG_LOG_STAMINA_EVENTS_VALUE.get();
        // Logs only the selector count, not the selectors themselves.
        EFStaminaIntegrationsMod.LOGGER.warn("[EFSI_CONFIG] enabled={} extraCost={} selectors={} debug={}",
                nightfallArtsStaminaEnabled,
                nightfallArtsExtraStaminaCost,
                nightfallArtsSkillIds.size(),
                debugLogStaminaEvents);
    }

    public static boolean isNightfallArtSkill(String skillId) {
        if (skillId == null || skillId.isBlank()) {
            return false;
        }

        String normalizedSkillId = skillId.trim().toLowerCase(Locale.ROOT);
        // Any ID starting with efn:murasama matches regardless of configuration, e.g.
        // "efn:murasama_dodge" even if removed from the list.
        if (normalizedSkillId.startsWith("efn:murasama")) {
            return true;
        }
        if (nightfallArtsSkillIds.contains(normalizedSkillId)) {
            return true;
        }

        // Wildcard fallback: for "efn:zansetsu2" the namespace check looks up "efn:*"; IDs the
        // factory rejects (null) never match.
        ResourceLocation location = ResourceLocation.m_135820_(normalizedSkillId);
        if (location == null) {
            return false;
        }

        return nightfallArtsSkillIds.contains(location.m_135827_() + ":*");
    }

    public static boolean isFullStaminaDrainTrigger(String triggerId) {
        if (triggerId == null || triggerId.isBlank()) {
            return false;
        }

        String normalizedTriggerId = triggerId.trim().toLowerCase(Locale.ROOT);
        if (FULL_STAMINA_DRAIN_TRIGGERS.contains(normalizedTriggerId)) {
            return true;
        }

        // Translation-key style ids ("entity.ns.path") are also matched in "ns:path" form.
        if (normalizedTriggerId.startsWith("entity.")) {
            // Example: "entity.efn.murasama_slash" becomes "efn:murasama_slash"; every dot is
            // replaced, so dots inside the path also become colons.
            String converted = normalizedTriggerId.substring("entity.".length()).replace('.', ':');
            if (FULL_STAMINA_DRAIN_TRIGGERS.contains(converted)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Entries are trimmed and lowercased before validation, and invalid ones are silently dropped.
     */
    private static Set<String> parseSelectors(List<? extends String> entries) {
        Set<String> result = new HashSet<>();
        for (String entry : entries) {
            if (entry == null) {
                continue;
            }
            String normalized = entry.trim().toLowerCase(Locale.ROOT);
            if (isValidIdentifierOrWildcard(normalized)) {
                result.add(normalized);
            }
        }
        // Returns an immutable set.
        return Set.copyOf(result);
    }

    private static Set<String> parseSelectors(String rawEntries) {
        if (rawEntries == null || rawEntries.isBlank()) {
            return Set.of();
        }

        Set<String> result = new HashSet<>();
        // Runs of separators split as one; blank pieces from leading or trailing separators fail
        // validation and are dropped.
        String[] entries = rawEntries.split("[,;\\r\\n]+");
        for (String rawEntry : entries) {
            String normalized = rawEntry.trim().toLowerCase(Locale.ROOT);
            if (isValidIdentifierOrWildcard(normalized)) {
                result.add(normalized);
            }
        }
        return Set.copyOf(result);
    }

    private static Set<String> mergeSelectors(Set<String> first, Set<String> second) {
        if (first.isEmpty() && second.isEmpty()) {
            // Clearing both config fields restores the default arts rather than leaving no
            // selectors.
            return DEFAULT_NIGHTFALL_ARTS;
        }

        Set<String> merged = new HashSet<>(first);
        merged.addAll(second);
        return Set.copyOf(merged);
    }

    private static boolean isValidIdentifierOrWildcard(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        // Plain IDs are accepted when the ResourceLocation factory returns non-null; otherwise the
        // value must be a valid namespace followed by ":*".
        if (ResourceLocation.m_135820_(value) != null) {
            return true;
        }
        if (value.endsWith(":*")) {
            String namespace = value.substring(0, value.length() - 2);
            return namespace.matches(NAMESPACE_PATTERN);
        }
        return false;
    }
}
