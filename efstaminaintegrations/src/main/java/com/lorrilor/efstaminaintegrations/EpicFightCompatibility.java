/*
 * Adjusts combat damage and skill stamina for certain weapon arts. It reaches into Epic Fight
 * through reflection and into Forge damage events directly. ensureInitialized resolves the
 * reflective handles once; attachIfPresent then registers one callback on each server player's
 * patch for every Epic Fight event type, and handleAnyEvent passes each event through seven
 * handlers that cancel casts, open timed windows, add stamina cost or drain stamina fully.
 * Per-player state lives in concurrent maps keyed by UUID and stamped with game ticks, which the
 * END-phase player tick expires, refreshes from the current animation and turns into Murasama
 * cooldowns. The Forge attack, hurt and damage handlers read the same maps to cancel hits and zero
 * their amounts.
 */
package com.lorrilor.efstaminaintegrations;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = EFStaminaIntegrationsMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EpicFightCompatibility {
    /**
     * Listener id for the skill-consume event type. Every other type gets an id hashed from its
     * name in attachIfPresent, so each attach passes the same id for a given type.
     */
    private static final UUID LISTENER_ID = UUID.fromString("6f0f6cf4-2cc8-4f66-90dd-074af8f5f108");
    private static final String EPIC_FIGHT_MOD_ID = "epicfight";
    /**
     * 600 ticks. sendMurasamaCooldownMessage divides ticks by 20, rounding up, so a fresh cooldown
     * reads as 30s.
     */
    private static final long MURASAMA_ART_COOLDOWN_TICKS = 20L * 30L;
    /**
     * How long a tracked Murasama cast may wait for its animation before
     * applyMurasamaCastFallbackCooldown starts the cooldown anyway. A cast stamped at tick 100 is
     * still pending at 104 (4 < 5), and at tick 105 it becomes a cooldown ending at 705.
     */
    private static final long MURASAMA_CAST_FALLBACK_GRACE_TICKS = 5L;
    /**
     * Minimum gap between cooldown messages to one player, so the per-tick callers send at most
     * one message every 20 ticks.
     */
    private static final long COOLDOWN_MESSAGE_INTERVAL_TICKS = 20L;
    /**
     * Length of the no-damage window that a Yamato skill event opens. The per-tick animation poll
     * uses its own 5-tick window instead and can replace this one.
     */
    private static final long YAMATO_NO_DAMAGE_WINDOW_TICKS = 80L;
    /**
     * Length of the allow window that a Judgement Cut End skill event opens. While it is open, the
     * holder and window rules leave that player's hits alone.
     */
    private static final long YAMATO_END_ALLOW_WINDOW_TICKS = 80L;
        /**
         * Registry ids, compared after normalizeId, of the items whose holder is subject to the
         * Murasama art cooldown and its hit blocking.
         */
        private static final Set<String> MURASAMA_ITEM_IDS = Set.of(
            "efn:murasama",
            "efn:hf_blade"
        );
    /**
     * Entity registry ids whose entities never deal damage. isZeroDamageEntityType matches them
     * exactly, while isAbsoluteZeroDamageSource also looks for them as substrings of a source's
     * message id.
     */
    private static final Set<String> ZERO_DAMAGE_ENTITY_TYPE_IDS = Set.of(
            "efn:doppelganger",
            "efn:summoned_sword",
            "efn:summoned_sword_in",
            "efn:summoned_sword_out",
            "efn:sin_summoned_sword",
            "efn:blast_summoned_sword",
            "efn:judgementcut_normal",
            "efn:judgementcut_perfect"
    );
    /**
     * Description ids checked the same way as the registry ids above. They are used when an entity
     * type's registry id does not match or is missing.
     */
    private static final Set<String> ZERO_DAMAGE_ENTITY_DESCRIPTION_IDS = Set.of(
            "entity.efn.doppelganger",
            "entity.efn.summoned_sword",
            "entity.efn.summoned_sword_in",
            "entity.efn.summoned_sword_out",
            "entity.efn.sin_summoned_sword",
            "entity.efn.judgementcut_normal",
            "entity.efn.judgementcut_perfect",
            "enity.efn.judgementcut_normal"
    );
    /**
     * Item ids that make a player a zero-damage holder when held in either checked stack. A
     * holder's own hits, and magic hits near a holder, are zeroed unless that holder's allow
     * window is open.
     */
    private static final Set<String> ZERO_DAMAGE_ITEM_IDS = Set.of(
            "efn:yamato",
            "efn:yamato_blade",
            "efn:yamato_end",
            "efn:yamatoend"
    );
    /**
     * Substring needles for efn entity and message ids. Each use skips any text that names
     * Judgement Cut End, so the end art's entities are not caught by these needles.
     */
    private static final Set<String> ZERO_DAMAGE_EFN_KEYWORDS = Set.of(
            "doppelganger",
            "summoned_sword",
            "summon_sword",
            "judgementcut",
            "judgmentcut",
            "judgement_cut",
            "judgment_cut"
    );
    /**
     * Needles for skill and trigger ids in isYamatoNoDamageSkillOrTrigger. Ids naming Judgement
     * Cut End are sent to the allow window before this set is consulted, so its end entries never
     * open a no-damage window from skill events.
     */
    private static final Set<String> ZERO_DAMAGE_SKILL_KEYWORDS = Set.of(
            "yamato",
            "judgement",
            "judgment",
            "summon_sword",
            "summoned_sword",
            "doppelganger",
            "judgementcutend",
            "judgmentcutend",
            "cdmoveset:yamatoskill",
            "cdmoveset:ex_yamato_step"
    );
    /**
     * A skill cast is cancelled when its skill or trigger id contains one of these, names no
     * Judgement Cut End, and the caster holds a zero-damage item.
     */
    private static final Set<String> DISABLED_YAMATO_SPECIAL_CAST_KEYWORDS = Set.of(
            "judgementcut",
            "judgmentcut",
            "judgement_cut",
            "judgment_cut",
            "summon_sword",
            "summoned_sword",
            "doppelganger"
    );

    /**
     * Animation needles for the broadest rule. A holder playing an animation that contains one of
     * these, and is not Judgement Cut End, blocks every damage source aimed at any victim within
     * 128 blocks. The tick poll also keeps that holder's no-damage window open.
     */
    private static final Set<String> YAMATO_FORCED_ZERO_DAMAGE_WINDOW_KEYWORDS = Set.of(
            "judgementcut",
            "judgmentcut",
            "judgement_cut",
            "judgment_cut",
            "summon_sword",
            "summoned_sword",
            "doppelganger"
    );

    /**
     * Set only after every required reflective handle has resolved. It is volatile so the
     * fast-path read outside the lock sees a finished setup.
     */
    private static volatile boolean initialized;
    /**
     * Set before the first attempt, so a failed setup is never retried and later calls return
     * false at once.
     */
    private static volatile boolean initAttempted;

    /**
     * Handles resolved once in ensureInitialized from Epic Fight classes. They stay null until
     * that succeeds, and the event callbacks that use them are registered only after it has
     * succeeded.
     */
    private static Method getEventListenerMethod;
    private static Field skillConsumeEventTypeField;
    private static Object[] allEventTypes;
    private static Method addEventListenerMethod;

    /**
     * SkillConsumeEvent, Skill and patch accessors used by the consume-event path. Invoking one of
     * them on an object of another class throws, and the handlers catch that.
     */
    private static Method getResourceTypeMethod;
    private static Method getSkillMethod;
    private static Method getPlayerPatchMethod;
    private static Method getAmountMethod;
    private static Method setAmountMethod;
    private static Method getSkillRegistryNameMethod;
    private static Method getOriginalMethod;
    /**
     * Stamina accessors. If any one of the three is missing from the patch class, all three are
     * left null together.
     */
    private static Method getStaminaMethod;
    private static Method setStaminaMethod;
    private static Method setStaminaRegenAwaitTicksMethod;
    /**
     * getAnimator is optional at setup. getPlayerFor and getAnimation are looked up lazily from
     * the class of the first animator or animation player seen, then reused for every player.
     */
    private static Method getAnimatorMethod;
    private static Method getPlayerForMethod;
    private static Method getAnimationMethod;
    /**
     * Capability through which getServerPlayerPatch fetches a player's patch. It is null until
     * setup succeeds, and the patch lookup returns null while it is.
     */
    private static Capability<?> epicFightEntityCapability;

    /**
     * Keys are "uuid|skillId" or "uuid|full|triggerId". The value is the last game tick a drain
     * ran, or a consume amount took the extra, for that key, so a key charges at most once per tick.
     */
    private static final Map<String, Long> NIGHTFALL_FALLBACK_DRAIN_TICK = new ConcurrentHashMap<>();
    /**
     * Game tick at which each player's Murasama art cooldown ends. It is written when the art
     * animation ends or when a pending cast times out, and the tick expiry removes it.
     */
    private static final Map<UUID, Long> MURASAMA_ART_COOLDOWN_UNTIL = new ConcurrentHashMap<>();
    /**
     * Tick of the last cooldown message sent to each player, for the 20-tick throttle. It is
     * cleared together with the cooldown.
     */
    private static final Map<UUID, Long> MURASAMA_LAST_COOLDOWN_MESSAGE = new ConcurrentHashMap<>();
    /**
     * Tick at which a Murasama cast event was seen, waiting for the animation poll to confirm it.
     * The fallback turns an entry into a cooldown after 5 ticks.
     */
    private static final Map<UUID, Long> MURASAMA_PENDING_CAST_TICK = new ConcurrentHashMap<>();
    /**
     * End tick of each player's Yamato no-damage window. Every write to this map or to the allow
     * map removes the same player from the other, so a player never has entries in both.
     */
    private static final Map<UUID, Long> YAMATO_NO_DAMAGE_UNTIL = new ConcurrentHashMap<>();
    /**
     * End tick of each player's Judgement Cut End allow window. It lifts the holder and window
     * rules for that player, but not the message-id, entity-type or special-art checks.
     */
    private static final Map<UUID, Long> YAMATO_END_ALLOW_UNTIL = new ConcurrentHashMap<>();
    /**
     * Players whose Murasama charge or slash animation was seen by the last poll. Being removed
     * from this set when the animation ends is what starts the cooldown.
     */
    private static final Set<UUID> ACTIVE_MURASAMA_ART_PLAYERS = ConcurrentHashMap.newKeySet();
    /**
     * UUIDs already logged as attached, so the attach message appears once per UUID for the life
     * of the class. Attaching itself still runs on every call.
     */
    private static final Set<UUID> ATTACHED_PLAYERS = ConcurrentHashMap.newKeySet();
    /**
     * Count of every event passed to handleSkillConsumeEvent, whatever its class. The debug log
     * shows the first 15 events and, after that, only Nightfall arts.
     */
    private static int seenEventCount;

    private EpicFightCompatibility() {
    }

    /**
     * Attaches the Epic Fight listener when a server player joins a level. The login, respawn and
     * clone handlers do the same at their moments, and the tick handler repeats it whenever
     * f_19797_ is a multiple of 40.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            attachIfPresent(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            attachIfPresent(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            attachIfPresent(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            attachIfPresent(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase only, and returns whenever m_5776_ on the player's
        // m_9236_() is true. Only ServerPlayer instances go further.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }
        if (event.player instanceof ServerPlayer serverPlayer) {
            // Re-attach periodically in case the Epic Fight patch was recreated
            if (event.player.f_19797_ % 40 == 0) {
                attachIfPresent(serverPlayer);
            }
            // Order matters here. The expired cooldown is dropped first so the message check sees
            // current state. A pending cast is promoted before the message, so a cooldown that has
            // just started is reported this tick. The expired window is cleared before the
            // animation refresh writes a new one.
            clearExpiredMurasamaCooldown(serverPlayer);
            applyMurasamaCastFallbackCooldown(serverPlayer, EFStaminaIntegrationsMod.LOGGER);
            if (isOnMurasamaArtCooldown(serverPlayer) && isHoldingMurasamaItem(serverPlayer)) {
                sendMurasamaCooldownMessage(serverPlayer);
            }
            clearExpiredYamatoNoDamageWindow(serverPlayer);
            refreshYamatoNoDamageWindowFromAnimation(serverPlayer);
            // Runs last: the Murasama animation state machine, which may start a cooldown when the
            // art ends and calls the cast fallback again on its way out.
            processMurasamaArtState(serverPlayer, EFStaminaIntegrationsMod.LOGGER);
        }
    }

    /**
     * Runs at HIGHEST priority, and receiveCanceled makes it run even on events that are already
     * cancelled, so blocked hits stop before lower-priority listeners act. The Murasama rule is
     * checked before the zero-damage rule, and either one ends in the same cancel.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event == null || event.getSource() == null) {
            return;
        }
        if (isBlockedByMurasamaCooldown(event.getSource(), event.getSource().m_7640_(), event.getSource().m_7639_(), event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (isAbsoluteZeroDamageSource(event.getSource(), event.getSource().m_7640_(), event.getSource().m_7639_(), event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs at LOWEST priority, so its cancel and zero amount are applied after other listeners
     * have acted. Every blocking branch both cancels the event and sets its amount to zero.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingHurt(LivingHurtEvent event) {
        boolean blockedByAbsoluteZeroRule = isAbsoluteZeroDamageSource(
            event.getSource(),
            event.getSource().m_7640_(),
            event.getSource().m_7639_(),
            event.getEntity()
        );
        if (blockedByAbsoluteZeroRule) {
            logYamatoDamageTrace("hurt", event.getSource(), event.getEntity(), true, event.getAmount());
            event.setCanceled(true);
            event.setAmount(0.0F);
            return;
        }

        if (isBlockedByMurasamaCooldown(event.getSource(), event.getSource().m_7640_(), event.getSource().m_7639_(), event.getEntity())) {
            event.setCanceled(true);
            event.setAmount(0.0F);
            return;
        }

        Object direct = event.getSource().m_7640_();
        Object attacker = event.getSource().m_7639_();
        Player player = null;

        if (direct instanceof Player directPlayer) {
            player = directPlayer;
        } else if (attacker instanceof Player attackerPlayer) {
            player = attackerPlayer;
        }

        // Unlike isBlockedByMurasamaCooldown, this check does not require a Murasama item in hand.
        // Any player dealing the hit while on cooldown and playing a charge or slash animation is
        // blocked.
        if (player != null && isOnMurasamaArtCooldown(player) && isNightfallChargeOrSlashActive(player)) {
            event.setCanceled(true);
            event.setAmount(0.0F);
            return;
        }

        // The rest only logs. With debug logging on and a holder dealing the hit, it records a hit
        // that passed every rule, showing which ids got through.
        if (!ModConfigValues.debugLogStaminaEvents || player == null || !isHoldingZeroDamageItem(player)) {
            return;
        }

        String msgId = normalizeId(event.getSource().m_19385_());
        String directType = resolveEntityTypeId(event.getSource().m_7640_());
        String attackerType = resolveEntityTypeId(event.getSource().m_7639_());
        String animationId = resolvePlayerAnimationId(player);
        EFStaminaIntegrationsMod.LOGGER.info(
            "[EF Stamina Debug] mode=yamato_hurt_trace blocked=false msgId='{}' direct='{}' attacker='{}' animation='{}'",
            msgId, directType, attackerType, animationId
        );
    }

    /**
     * Repeats the hurt-stage zero-damage and Murasama checks at the damage stage. Any hit that is
     * not blocked goes to the trace logger, which keeps only the sources it considers interesting.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (isAbsoluteZeroDamageSource(event.getSource(), event.getSource().m_7640_(), event.getSource().m_7639_(), event.getEntity())) {
            logYamatoDamageTrace("damage", event.getSource(), event.getEntity(), true, event.getAmount());
            event.setCanceled(true);
            event.setAmount(0.0F);
            return;
        }

        if (isBlockedByMurasamaCooldown(event.getSource(), event.getSource().m_7640_(), event.getSource().m_7639_(), event.getEntity())) {
            event.setCanceled(true);
            event.setAmount(0.0F);
            return;
        }

        logYamatoDamageTrace("damage", event.getSource(), event.getEntity(), false, event.getAmount());
    }

    /**
     * Overload taking the whole hurt event. It returns false on a null event or source, and
     * otherwise defers to the four-argument check with the event's entity as victim.
     */
    private static boolean isAbsoluteZeroDamageSource(LivingHurtEvent event) {
        if (event == null || event.getSource() == null) {
            return false;
        }
        return isAbsoluteZeroDamageSource(event.getSource(), event.getSource().m_7640_(), event.getSource().m_7639_(), event.getEntity());
    }

    /**
     * Three-argument form with no victim. The checks that scan players near the victim are
     * skipped, so only the source and its two entities are judged.
     */
    private static boolean isAbsoluteZeroDamageSource(DamageSource source, Entity directEntity, Entity attackerEntity) {
        return isAbsoluteZeroDamageSource(source, directEntity, attackerEntity, null);
    }

    /**
     * The order of checks matters. First, any Yamato holder running a forced-window animation
     * within 128 blocks blocks every source. Next come message-id matches, then "magic" sources
     * near a holder, then zero-damage entity types. Then any direct or attacking player holding a
     * zero-damage item is blocked, outside their allow window. Last come the special-art and
     * no-damage-window checks. A null source is never blocked.
     */
    private static boolean isAbsoluteZeroDamageSource(DamageSource source, Entity directEntity, Entity attackerEntity, Entity victimEntity) {
        if (source == null) {
            return false;
        }

        // Scans each player listed through the victim's m_9236_(). A holder is picked when outside
        // an allow window and playing an animation that holds a forced-window keyword and is not
        // Judgement Cut End. Such a holder within 128 blocks of the victim blocks this hit,
        // whoever dealt it.
        if (victimEntity != null) {
            for (Player player : victimEntity.m_9236_().m_6907_()) {
                if (player == null || !isHoldingZeroDamageItem(player)) {
                    continue;
                }
                if (isYamatoEndAllowWindowActive(player)) {
                    continue;
                }

                String animationId = resolvePlayerAnimationId(player);
                if (!containsAny(animationId, YAMATO_FORCED_ZERO_DAMAGE_WINDOW_KEYWORDS)
                    || isJudgementCutEndIdentifier(animationId)) {
                    continue;
                }

                // 16384 = 128 blocks squared
                if (player.m_20280_(victimEntity) <= 16384.0D) {
                    return true;
                }
            }
        }

        // Message-id rule. For example, a message id containing summoned_sword matches both the
        // entity-type substring arm and the keyword arm, so it is blocked.
        String messageId = normalizeId(source.m_19385_());
        if (containsAny(messageId, ZERO_DAMAGE_ENTITY_DESCRIPTION_IDS)
                || containsAny(messageId, ZERO_DAMAGE_ENTITY_TYPE_IDS)
                || (!isJudgementCutEndIdentifier(messageId) && containsAny(messageId, ZERO_DAMAGE_EFN_KEYWORDS))
                || (!isJudgementCutEndIdentifier(messageId) && (
                messageId.contains("judgementcut")
                    || messageId.contains("judgmentcut")
                    || messageId.contains("summoned_sword")
                    || messageId.contains("summon_sword")))) {
            return true;
        }

        // A magic message id is blocked in three cases. A holder outside an allow window dealt it
        // directly, was the attacker, or (when a victim is given) stands within 128 blocks of that
        // victim.
        if (messageId.contains("magic")) {
            if (directEntity instanceof Player directPlayer && isHoldingZeroDamageItem(directPlayer)) {
                if (!isYamatoEndAllowWindowActive(directPlayer)) {
                    return true;
                }
            }
            if (attackerEntity instanceof Player attackerPlayer && isHoldingZeroDamageItem(attackerPlayer)) {
                if (!isYamatoEndAllowWindowActive(attackerPlayer)) {
                    return true;
                }
            }

            if (victimEntity != null) {
                for (Player player : victimEntity.m_9236_().m_6907_()) {
                    if (player == null || !isHoldingZeroDamageItem(player)) {
                        continue;
                    }
                    if (isYamatoEndAllowWindowActive(player)) {
                        continue;
                    }
                    if (player.m_20280_(victimEntity) <= 16384.0D) {
                        return true;
                    }
                }
            }
        }

        // A hit whose direct or attacking entity is a listed zero-damage type is blocked even with
        // no holder nearby and regardless of allow windows.
        if (isZeroDamageEntityType(directEntity) || isZeroDamageEntityType(attackerEntity)) {
            return true;
        }

        // This holds for any such player's hit outside the allow window, whatever the animation.
        if (directEntity instanceof Player directPlayer && isHoldingZeroDamageItem(directPlayer) && !isYamatoEndAllowWindowActive(directPlayer)) {
            return true;
        }

        if (attackerEntity instanceof Player attackerPlayer && isHoldingZeroDamageItem(attackerPlayer) && !isYamatoEndAllowWindowActive(attackerPlayer)) {
            return true;
        }

        // The special-art check ignores allow windows. It is reached for a holder only when the
        // holder rule above did not return, which happens when that player's allow window is open.
        if (directEntity instanceof Player directSpecialPlayer && isYamatoSpecialArtDamage(directSpecialPlayer)) {
            return true;
        }

        if (attackerEntity instanceof Player attackerSpecialPlayer && isYamatoSpecialArtDamage(attackerSpecialPlayer)) {
            return true;
        }

        // Last, a no-damage window blocks the hit. This applies to the window of the dealing
        // player, or, for magic hits, to that of a holder near the victim.
        if (isBlockedByYamatoNoDamageWindow(source, directEntity, attackerEntity, victimEntity)) {
            return true;
        }

        return false;
    }

    /**
     * Logs at info level whatever the debug setting, but only for sources touching efn keywords,
     * magic message ids or normal Judgement Cut entities, so ordinary combat stays out of the log.
     */
    private static void logYamatoDamageTrace(String phase, DamageSource source, Entity victim, boolean blocked, float amount) {
        if (source == null) {
            return;
        }

        String msgId = normalizeId(source.m_19385_());
        String directType = resolveEntityTypeId(source.m_7640_());
        String attackerType = resolveEntityTypeId(source.m_7639_());

        boolean matchesInterestingPath = containsAny(msgId, ZERO_DAMAGE_EFN_KEYWORDS)
                || msgId.contains("magic")
                || containsAny(directType, ZERO_DAMAGE_EFN_KEYWORDS)
                || containsAny(attackerType, ZERO_DAMAGE_EFN_KEYWORDS)
                || isJudgementCutNormalEntity(source.m_7640_())
                || isJudgementCutNormalEntity(source.m_7639_());

        if (!matchesInterestingPath) {
            return;
        }

        EFStaminaIntegrationsMod.LOGGER.info(
                "[EFSI_YAMATO_TRACE] phase={} blocked={} amount={} msgId='{}' direct='{}' attacker='{}' victim='{}'",
                phase,
                blocked,
                amount,
                msgId,
                directType,
                attackerType,
                resolveEntityTypeId(victim)
        );
    }

    /**
     * Checks the registry id first, exactly and then by efn prefix plus keyword. It then falls
     * back to the description id in the same two ways. For example, an id such as
     * efn:summoned_sword_rain would match by prefix and keyword, while any id naming Judgement Cut
     * End is let through.
     */
    private static boolean isZeroDamageEntityType(Entity entity) {
        if (entity == null) {
            return false;
        }

        EntityType<?> type = entity.m_6095_();
        if (type == null) {
            return false;
        }

        ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (typeId != null) {
            String normalizedTypeId = normalizeId(typeId.toString());
            if (ZERO_DAMAGE_ENTITY_TYPE_IDS.contains(normalizedTypeId)) {
                return true;
            }

            if (normalizedTypeId.startsWith("efn:")
                    && !isJudgementCutEndIdentifier(normalizedTypeId)
                    && containsAny(normalizedTypeId, ZERO_DAMAGE_EFN_KEYWORDS)) {
                return true;
            }
        }

        String descriptionId = normalizeId(type.m_20675_());
        if (ZERO_DAMAGE_ENTITY_DESCRIPTION_IDS.contains(descriptionId)) {
            return true;
        }

        if (descriptionId.startsWith("entity.efn.")
                && !isJudgementCutEndIdentifier(descriptionId)
                && containsAny(descriptionId, ZERO_DAMAGE_EFN_KEYWORDS)) {
            return true;
        }

        return false;
    }

    /**
     * A player counts as a holder when either of the two stacks read through m_21205_ and m_21206_
     * is a listed zero-damage item. A null player is never a holder.
     */
    private static boolean isHoldingZeroDamageItem(Player player) {
        if (player == null) {
            return false;
        }
        return isZeroDamageItem(player.m_21205_()) || isZeroDamageItem(player.m_21206_());
    }

    /**
     * Decides from the current animation text, in this order. Special-art keywords win, except for
     * Judgement Cut End. Anything else containing attack or jump returns false. Only then do
     * yamato or judgement wordings count. So an id containing yamato and attack gives false, while
     * one containing summoned_sword and attack gives true.
     */
    private static boolean isYamatoSpecialArtDamage(Player player) {
        if (!isHoldingZeroDamageItem(player)) {
            return false;
        }

        String animationId = resolvePlayerAnimationId(player);
        if (animationId.isEmpty()) {
            return false;
        }

        if (animationId.contains("judgementcut")
                || animationId.contains("judgmentcut")
                || animationId.contains("summoned_sword")
                || animationId.contains("summon_sword")
                || animationId.contains("doppelganger")) {
            return !isJudgementCutEndIdentifier(animationId);
        }

        boolean isNormalOrJumpAttack = animationId.contains("attack") || animationId.contains("jump");
        if (isNormalOrJumpAttack) {
            return false;
        }

        return animationId.contains("yamato")
                || (animationId.contains("judgement") || animationId.contains("judgment")) && !isJudgementCutEndIdentifier(animationId)
                || animationId.contains("summoned_sword")
                || animationId.contains("doppelganger");
    }

    /**
     * Returns the lower-cased text of the current animation for a server player. It returns an
     * empty string when the player is not a ServerPlayer, setup failed, no patch or animator
     * exists, or any reflective step throws.
     */
    private static String resolvePlayerAnimationId(Player player) {
        try {
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return "";
            }
            if (!ensureInitialized() || getAnimatorMethod == null) {
                return "";
            }

            Object playerPatch = getServerPlayerPatch(serverPlayer);
            if (playerPatch == null) {
                return "";
            }

            Object animator = getAnimatorMethod.invoke(playerPatch);
            if (animator == null) {
                return "";
            }

            // getPlayerFor is looked up once from the first animator's class and cached.
            // processMurasamaArtState and isNightfallChargeOrSlashActive share the same field and
            // the same lazy lookup.
            if (getPlayerForMethod == null) {
                for (Method m : animator.getClass().getMethods()) {
                    if ("getPlayerFor".equals(m.getName()) && m.getParameterCount() == 1) {
                        getPlayerForMethod = m;
                        break;
                    }
                }
            }
            if (getPlayerForMethod == null) {
                return "";
            }

            // The null sits inside an explicit array, so reflection passes one null parameter
            // instead of reading null as an empty argument list.
            Object animationPlayer = getPlayerForMethod.invoke(animator, new Object[] { null });
            return resolveAnimationId(animationPlayer);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * The same two-stack check as the holder test, made against the Murasama item ids.
     */
    private static boolean isHoldingMurasamaItem(Player player) {
        if (player == null) {
            return false;
        }
        return isMurasamaItem(player.m_21205_()) || isMurasamaItem(player.m_21206_());
    }

    private static boolean isMurasamaItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        Item item = stack.m_41720_();
        if (item == null) {
            return false;
        }
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
        return itemId != null && MURASAMA_ITEM_IDS.contains(normalizeId(itemId.toString()));
    }

    /**
     * Resolves the stack's registry id and matches it exactly after normalizing. Null or empty
     * stacks and unregistered items return false.
     */
    private static boolean isZeroDamageItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        Item item = stack.m_41720_();
        if (item == null) {
            return false;
        }
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
        return itemId != null && ZERO_DAMAGE_ITEM_IDS.contains(normalizeId(itemId.toString()));
    }

    /**
     * Null becomes an empty string. Locale.ROOT keeps the lower-casing independent of the server's
     * default locale, so every set lookup compares lower-case ids.
     */
    private static String normalizeId(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Prefers the registry id and falls back to the description id. A null entity or type yields
     * an empty string, which no needle matches.
     */
    private static String resolveEntityTypeId(Entity entity) {
        if (entity == null) {
            return "";
        }
        EntityType<?> type = entity.m_6095_();
        if (type == null) {
            return "";
        }

        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (id != null) {
            return normalizeId(id.toString());
        }
        return normalizeId(type.m_20675_());
    }

    /**
     * Substring test: the text summoned_sword_in matches the needle summoned_sword. The text is
     * normalized here but the needles are not, so every needle set must be lower case, as all the
     * sets in this class are. Blank text and null or empty sets return false.
     */
    private static boolean containsAny(String text, Set<String> needles) {
        if (text == null || text.isBlank() || needles == null || needles.isEmpty()) {
            return false;
        }

        String normalizedText = normalizeId(text);
        for (String needle : needles) {
            if (needle == null || needle.isBlank()) {
                continue;
            }
            if (normalizedText.contains(needle)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A hit is blocked only when there is a victim and some player fits all three conditions:
     * holds a Murasama item, is on cooldown and is in a charge or slash animation. That player may
     * be the direct entity, the attacker, or any server player within 128 blocks of the victim.
     */
    private static boolean isBlockedByMurasamaCooldown(DamageSource source, Entity directEntity, Entity attackerEntity, Entity victimEntity) {
        if (victimEntity == null) {
            return false;
        }

        if (directEntity instanceof Player directPlayer
            && isHoldingMurasamaItem(directPlayer)
            && isOnMurasamaArtCooldown(directPlayer)
            && isNightfallChargeOrSlashActive(directPlayer)) {
            return true;
        }

        if (attackerEntity instanceof Player attackerPlayer
            && isHoldingMurasamaItem(attackerPlayer)
            && isOnMurasamaArtCooldown(attackerPlayer)
            && isNightfallChargeOrSlashActive(attackerPlayer)) {
            return true;
        }

        for (Player player : victimEntity.m_9236_().m_6907_()) {
            if (!(player instanceof ServerPlayer serverPlayer)) {
                continue;
            }

            if (isHoldingMurasamaItem(serverPlayer)
                && isOnMurasamaArtCooldown(serverPlayer)
                && isNightfallChargeOrSlashActive(serverPlayer)
                && serverPlayer.m_20280_(victimEntity) <= 16384.0D) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads skill and trigger ids from cast and consume events. A Judgement Cut End id opens an
     * 80-tick allow window and drops any no-damage window. A Yamato-like id opens an 80-tick
     * no-damage window and drops any allow window. Other events return early, and any failure is
     * only logged at debug.
     */
    private static void trackYamatoNoDamageSkillWindow(Object event, Logger logger) {
        try {
            if (event == null) {
                return;
            }

            String eventClassName = normalizeId(event.getClass().getName());
            if (!eventClassName.contains("skillcastevent") && !eventClassName.contains("skillconsumeevent")) {
                return;
            }

            // Both the skill container and the player patch have a fallback getter. The same
            // lookup pattern repeats in every cast handler below.
            Object skillContainer = invokeNoArg(event, "getSkillContainer");
            if (skillContainer == null) {
                skillContainer = invokeNoArg(event, "getContainer");
            }

            Object skill = resolveSkillFromEvent(event, skillContainer);
            String skillId = normalizeId(resolveSkillIdFromSkill(skill));
            String triggerId = normalizeId(resolveTriggerId(event, skill, skillId));

            // Judgement Cut End opens an allow window instead of a no-damage window
            boolean isJudgementEnd = isJudgementCutEndIdentifier(skillId) || isJudgementCutEndIdentifier(triggerId);
            if (isJudgementEnd) {
                Object playerPatch = invokeNoArg(event, "getPlayerPatch");
                if (playerPatch == null && skillContainer != null) {
                    playerPatch = invokeNoArg(skillContainer, "getExecutor");
                }
                if (playerPatch == null) {
                    return;
                }

                Object originalPlayer = getOriginalMethod.invoke(playerPatch);
                if (originalPlayer instanceof Player player) {
                    YAMATO_END_ALLOW_UNTIL.put(player.m_20148_(), player.m_9236_().m_46467_() + YAMATO_END_ALLOW_WINDOW_TICKS);
                    YAMATO_NO_DAMAGE_UNTIL.remove(player.m_20148_());
                }
                return;
            }

            if (!isYamatoNoDamageSkillOrTrigger(skillId, triggerId)) {
                return;
            }

            Object playerPatch = invokeNoArg(event, "getPlayerPatch");
            if (playerPatch == null && skillContainer != null) {
                playerPatch = invokeNoArg(skillContainer, "getExecutor");
            }
            if (playerPatch == null) {
                return;
            }

            Object originalPlayer = getOriginalMethod.invoke(playerPatch);
            if (!(originalPlayer instanceof Player player)) {
                return;
            }

            // For example, a Yamato cast at tick 1000 sets the window end to 1080, so hits are
            // blocked through tick 1079. The animation poll may later replace this with a shorter
            // end.
            YAMATO_NO_DAMAGE_UNTIL.put(player.m_20148_(), player.m_9236_().m_46467_() + YAMATO_NO_DAMAGE_WINDOW_TICKS);
            YAMATO_END_ALLOW_UNTIL.remove(player.m_20148_());

            if (ModConfigValues.debugLogStaminaEvents) {
                logger.info(
                        "[EF Stamina Debug] mode=yamato_no_damage_window skill='{}' trigger='{}' player='{}'",
                        skillId,
                        triggerId,
                        player.m_36316_().getName()
                );
            }
        } catch (Throwable t) {
            logger.debug("Failed trackYamatoNoDamageSkillWindow", t);
        }
    }

    /**
     * Either id qualifies, by a keyword anywhere in it or by a yamato id under the efn or
     * cdmoveset namespace.
     */
    private static boolean isYamatoNoDamageSkillOrTrigger(String skillId, String triggerId) {
        if (containsAny(skillId, ZERO_DAMAGE_SKILL_KEYWORDS) || containsAny(triggerId, ZERO_DAMAGE_SKILL_KEYWORDS)) {
            return true;
        }

        return skillId.startsWith("efn:yamato")
                || skillId.startsWith("cdmoveset:yamato")
                || triggerId.startsWith("efn:yamato")
                || triggerId.startsWith("cdmoveset:yamato");
    }

    /**
     * The dealing player's own window blocks any kind of source. A holder's window blocks other
     * players' hits on a victim within 128 blocks, but only for magic message ids. Each case is
     * lifted while that player's allow window is open.
     */
    private static boolean isBlockedByYamatoNoDamageWindow(DamageSource source, Entity directEntity, Entity attackerEntity, Entity victimEntity) {
        if (source == null) {
            return false;
        }

        if (directEntity instanceof Player directPlayer && isYamatoNoDamageWindowActive(directPlayer) && !isYamatoEndAllowWindowActive(directPlayer)) {
            return true;
        }

        if (attackerEntity instanceof Player attackerPlayer && isYamatoNoDamageWindowActive(attackerPlayer) && !isYamatoEndAllowWindowActive(attackerPlayer)) {
            return true;
        }

        String messageId = normalizeId(source.m_19385_());
        if (!messageId.contains("magic")) {
            return false;
        }

        if (victimEntity == null) {
            return false;
        }

        for (Player player : victimEntity.m_9236_().m_6907_()) {
            if (player == null) {
                continue;
            }
            if (!isYamatoNoDamageWindowActive(player) || isYamatoEndAllowWindowActive(player) || !isHoldingZeroDamageItem(player)) {
                continue;
            }
            if (player.m_20280_(victimEntity) <= 16384.0D) {
                return true;
            }
        }

        return false;
    }

    /**
     * Strict comparison. A window ending at 1080 is active at 1079 and over at 1080, which matches
     * the >= removal in clearExpiredYamatoNoDamageWindow.
     */
    private static boolean isYamatoNoDamageWindowActive(Player player) {
        if (player == null) {
            return false;
        }
        Long until = YAMATO_NO_DAMAGE_UNTIL.get(player.m_20148_());
        return until != null && player.m_9236_().m_46467_() < until;
    }

    /**
     * Accepts four spellings: with or without an underscore, and with either spelling of
     * judgement. Null text gives false because normalizeId turns it into an empty string.
     */
    private static boolean isJudgementCutEndIdentifier(String text) {
        String normalized = normalizeId(text);
        return normalized.contains("judgementcutend")
                || normalized.contains("judgmentcutend")
                || normalized.contains("judgement_cut_end")
                || normalized.contains("judgment_cut_end");
    }

    /**
     * Used only by the trace logger. It matches the normal Judgement Cut entity by registry id or
     * by description id.
     */
    private static boolean isJudgementCutNormalEntity(Entity entity) {
        if (entity == null) {
            return false;
        }

        String typeId = resolveEntityTypeId(entity);
        if ("efn:judgementcut_normal".equals(typeId)) {
            return true;
        }

        EntityType<?> type = entity.m_6095_();
        return type != null && "entity.efn.judgementcut_normal".equals(normalizeId(type.m_20675_()));
    }

    /**
     * Does nothing unless the epicfight mod is loaded and setup has succeeded. Each call builds a
     * new callback and registers it for every event type. The skill-consume type uses LISTENER_ID,
     * and each other type uses a UUID hashed from efsi: plus the type's string form, so a type
     * gets the same id on every call. Any failure is logged as a warning and left for the next
     * call.
     */
    private static void attachIfPresent(ServerPlayer player) {
        if (!ModList.get().isLoaded(EPIC_FIGHT_MOD_ID)) {
            return;
        }
        if (!ensureInitialized()) {
            return;
        }

        try {
            Object patch = getServerPlayerPatch(player);
            if (patch == null) {
                return;
            }

            Object eventListener = getEventListenerMethod.invoke(patch);
            Consumer<Object> callback = event -> handleAnyEvent(event, EFStaminaIntegrationsMod.LOGGER);

            // SKILL_CONSUME_EVENT is a static enum field, so it is read with a null target.
            Object skillConsumeEventType = skillConsumeEventTypeField.get(null);
            addEventListenerMethod.invoke(eventListener, skillConsumeEventType, LISTENER_ID, callback);

            // Listen to every other event type with a stable per-type id
            if (allEventTypes != null) {
                for (Object eventType : allEventTypes) {
                    if (eventType == null || eventType == skillConsumeEventType) {
                        continue;
                    }
                    UUID id = UUID.nameUUIDFromBytes(("efsi:" + eventType).getBytes(StandardCharsets.UTF_8));
                    addEventListenerMethod.invoke(eventListener, eventType, id, callback);
                }
            }

            // add returns true only for a new UUID, so the warning-level attach message appears
            // once per player. The set is never cleared.
            if (ATTACHED_PLAYERS.add(player.m_20148_())) {
                EFStaminaIntegrationsMod.LOGGER.warn("[EFSI_ATTACH] Attached Epic Fight listener for {}", player.m_36316_().getName());
            }
        } catch (Throwable t) {
            EFStaminaIntegrationsMod.LOGGER.warn("[EFSI_ATTACH_FAIL] Failed to attach Epic Fight stamina listener", t);
        }
    }

    /**
     * Every Epic Fight event of every type passes through all seven steps in this order. Each step
     * filters by class name or ids and swallows its own errors, so one failing step does not stop
     * the next. The Murasama cooldown block runs before cast tracking, and tracking itself skips
     * players on cooldown, so a blocked cast never leaves a pending entry.
     */
    private static void handleAnyEvent(Object event, Logger logger) {
        enforceYamatoSpecialCastDisabled(event, logger);
        trackYamatoNoDamageSkillWindow(event, logger);
        enforceMurasamaArtCooldownOnCast(event, logger);
        trackMurasamaArtCast(event, logger);
        handleForcedMurasamaFullDrain(event, logger);
        handleSkillConsumeEvent(event, logger);
        handleNightfallFallbackEvent(event, logger);
    }

    private static void enforceYamatoSpecialCastDisabled(Object event, Logger logger) {
        try {
            if (event == null) {
                return;
            }

            String eventClassName = normalizeId(event.getClass().getName());
            if (!eventClassName.contains("skillcastevent")) {
                return;
            }

            Object skillContainer = invokeNoArg(event, "getSkillContainer");
            if (skillContainer == null) {
                skillContainer = invokeNoArg(event, "getContainer");
            }

            Object skill = resolveSkillFromEvent(event, skillContainer);
            String skillId = normalizeId(resolveSkillIdFromSkill(skill));
            String triggerId = normalizeId(resolveTriggerId(event, skill, skillId));

            // Because && binds tighter than ||, this returns when either id names Judgement Cut
            // End, or when neither id holds a disabled keyword.
            if (isJudgementCutEndIdentifier(skillId) || isJudgementCutEndIdentifier(triggerId)
                    || !containsAny(skillId, DISABLED_YAMATO_SPECIAL_CAST_KEYWORDS)
                    && !containsAny(triggerId, DISABLED_YAMATO_SPECIAL_CAST_KEYWORDS)) {
                return;
            }

            Object playerPatch = invokeNoArg(event, "getPlayerPatch");
            if (playerPatch == null && skillContainer != null) {
                playerPatch = invokeNoArg(skillContainer, "getExecutor");
            }
            if (playerPatch == null) {
                return;
            }

            Object originalPlayer = getOriginalMethod.invoke(playerPatch);
            if (!(originalPlayer instanceof Player player) || !isHoldingZeroDamageItem(player)) {
                return;
            }

            // Each setter that the event class lacks is skipped silently, so whichever of the
            // three exists takes effect.
            invokeOneArgIfPresent(event, "setStateExecutable", boolean.class, false);
            invokeOneArgIfPresent(event, "setCanceled", boolean.class, true);
            invokeOneArgIfPresent(event, "setExecutable", boolean.class, false);

            if (ModConfigValues.debugLogStaminaEvents) {
                logger.info(
                        "[EF Stamina Debug] mode=yamato_special_cast_block skill='{}' trigger='{}' player='{}'",
                        skillId,
                        triggerId,
                        player.m_36316_().getName()
                );
            }
        } catch (Throwable t) {
            logger.debug("Failed enforceYamatoSpecialCastDisabled", t);
        }
    }

    /**
     * Blocks a Murasama skill cast while its caster is on cooldown and reports the time left.
     * Unlike the other cast handlers, it matches SkillCastEvent case-sensitively on the raw class
     * name and looks only at the skill id, not the trigger.
     */
    private static void enforceMurasamaArtCooldownOnCast(Object event, Logger logger) {
        try {
            String eventClassName = event.getClass().getName();
            if (!eventClassName.contains("SkillCastEvent")) {
                return;
            }

            Object skillContainer = invokeNoArg(event, "getSkillContainer");
            if (skillContainer == null) {
                skillContainer = invokeNoArg(event, "getContainer");
            }

            Object skill = resolveSkillFromEvent(event, skillContainer);
            String skillId = resolveSkillIdFromSkill(skill);
            String normalizedSkillId = skillId == null ? "" : skillId.trim().toLowerCase(Locale.ROOT);
            boolean isMurasamaArtSkill = normalizedSkillId.startsWith("efn:murasama")
                    || normalizedSkillId.contains("murasama_charging")
                    || normalizedSkillId.contains("murasama_slash");
            if (!isMurasamaArtSkill) {
                return;
            }

            Object playerPatch = invokeNoArg(event, "getPlayerPatch");
            if (playerPatch == null && skillContainer != null) {
                playerPatch = invokeNoArg(skillContainer, "getExecutor");
            }
            if (playerPatch == null) {
                return;
            }

            Object originalPlayer = getOriginalMethod.invoke(playerPatch);
            if (!(originalPlayer instanceof Player player)) {
                return;
            }

            if (!isOnMurasamaArtCooldown(player)) {
                return;
            }

            invokeOneArgIfPresent(event, "setStateExecutable", boolean.class, false);
            invokeOneArgIfPresent(event, "setCanceled", boolean.class, true);
            invokeOneArgIfPresent(event, "setExecutable", boolean.class, false);

            if (player instanceof ServerPlayer serverPlayer) {
                sendMurasamaCooldownMessage(serverPlayer);
            }

            if (ModConfigValues.debugLogStaminaEvents) {
                logger.info("[EF Stamina Debug] player='{}' skill='{}' mode=murasama_cooldown_block", player.m_36316_().getName(), skillId);
            }
        } catch (Throwable t) {
            logger.debug("Failed enforceMurasamaArtCooldownOnCast", t);
        }
    }

    /**
     * Records the cast tick of a Murasama art by a server player who is not on cooldown. The
     * pending entry is cleared when the animation poll sees the art start, or it becomes a
     * cooldown through the fallback five ticks later.
     */
    private static void trackMurasamaArtCast(Object event, Logger logger) {
        try {
            String eventClassName = normalizeId(event == null ? null : event.getClass().getName());
            if (!eventClassName.contains("skillcastevent")) {
                return;
            }

            Object skillContainer = invokeNoArg(event, "getSkillContainer");
            if (skillContainer == null) {
                skillContainer = invokeNoArg(event, "getContainer");
            }

            Object skill = resolveSkillFromEvent(event, skillContainer);
            String skillId = normalizeId(resolveSkillIdFromSkill(skill));
            String triggerId = normalizeId(resolveTriggerId(event, skill, skillId));

            if (!isMurasamaArtIdentifier(skillId) && !isMurasamaArtIdentifier(triggerId)) {
                return;
            }

            Object playerPatch = invokeNoArg(event, "getPlayerPatch");
            if (playerPatch == null && skillContainer != null) {
                playerPatch = invokeNoArg(skillContainer, "getExecutor");
            }
            if (playerPatch == null) {
                return;
            }

            Object originalPlayer = getOriginalMethod.invoke(playerPatch);
            if (!(originalPlayer instanceof ServerPlayer serverPlayer)) {
                return;
            }

            if (isOnMurasamaArtCooldown(serverPlayer)) {
                return;
            }

            long now = serverPlayer.m_9236_().m_46467_();
            MURASAMA_PENDING_CAST_TICK.put(serverPlayer.m_20148_(), now);

            if (ModConfigValues.debugLogStaminaEvents) {
                logger.info(
                        "[EF Stamina Debug] player='{}' skill='{}' trigger='{}' mode=murasama_cast_tracked tick={}",
                        serverPlayer.m_36316_().getName(),
                        skillId,
                        triggerId,
                        now
                );
            }
        } catch (Throwable t) {
            logger.debug("Failed trackMurasamaArtCast", t);
        }
    }

    /**
     * Runs for events of any class. When the trigger id (the skill id, when present) is a
     * configured full-drain trigger or names Murasama charging or slash, the player's stamina is
     * set to zero, once per tick per trigger.
     */
    private static void handleForcedMurasamaFullDrain(Object event, Logger logger) {
        try {
            Object skillContainer = invokeNoArg(event, "getSkillContainer");
            if (skillContainer == null) {
                skillContainer = invokeNoArg(event, "getContainer");
            }

            Object skill = resolveSkillFromEvent(event, skillContainer);
            String skillId = resolveSkillIdFromSkill(skill);
            String triggerId = resolveTriggerId(event, skill, skillId);

            String normalizedSkillId = skillId == null ? "" : skillId.trim().toLowerCase(Locale.ROOT);
            String normalizedTriggerId = triggerId == null ? "" : triggerId.trim().toLowerCase(Locale.ROOT);
            // The raw trigger id goes to isForcedFullDrainTrigger. The lower-cased copy catches
            // Murasama charging and slash ids in any namespace.
            boolean forcedByTrigger = isForcedFullDrainTrigger(triggerId)
                    || normalizedTriggerId.contains("murasama_charging")
                    || normalizedTriggerId.contains("murasama_slash");
            if (!forcedByTrigger) {
                return;
            }

            Object playerPatch = invokeNoArg(event, "getPlayerPatch");
            if (playerPatch == null && skillContainer != null) {
                playerPatch = invokeNoArg(skillContainer, "getExecutor");
            }
            if (playerPatch == null) {
                return;
            }

            if (drainAllStaminaFromPatch(playerPatch, triggerId, logger) && ModConfigValues.debugLogStaminaEvents) {
                logger.info("[EF Stamina Debug] trigger='{}' mode=forced_full_drain", triggerId);
            }
        } catch (Throwable t) {
            logger.debug("Failed forced Murasama full drain", t);
        }
    }

    /**
     * For stamina consume events of a Nightfall art, it raises the consume amount carried by the
     * event by the configured extra. For consume events of another resource, it drains the extra
     * directly instead. Events of other classes make the first reflective call throw; that is
     * caught and logged at debug, after the counter has already counted them.
     */
    private static void handleSkillConsumeEvent(Object event, Logger logger) {
        try {
            // Incremented before any class check, so the count covers every event type.
            seenEventCount++;
            Object resourceType = getResourceTypeMethod.invoke(event);
            String skillId = resolveSkillId(event);
            String weaponId = resolveMainHandItemId(event);

            boolean isNightfallArt = ModConfigValues.isNightfallArtSkill(skillId);
            double extraNightfallCost = (isNightfallArt && ModConfigValues.nightfallArtsStaminaEnabled)
                    ? ModConfigValues.nightfallArtsExtraStaminaCost
                    : 0.0;

            if (ModConfigValues.debugLogStaminaEvents && (seenEventCount <= 15 || isNightfallArt)) {
                logger.info(
                        "[EF Stamina Debug] seen={} skill='{}' resource='{}' nightfallArt={} extra={}",
                        seenEventCount,
                        skillId,
                        resourceType,
                        isNightfallArt,
                        extraNightfallCost
                );
            }

            if (isStaminaResource(resourceType)) {
                float amount = ((Number) getAmountMethod.invoke(event)).floatValue();
                // The extra is charged once per player, skill and tick, under the direct drains'
                // key: after a drain this tick it is left out here, else the later drain is skipped.
                Object playerPatch = getPlayerPatchMethod.invoke(event);
                if (extraNightfallCost > 0.0 && playerPatch != null && getOriginalMethod.invoke(playerPatch) instanceof Player player) {
                    long gameTime = player.m_9236_().m_46467_();
                    Long lastTick = NIGHTFALL_FALLBACK_DRAIN_TICK.put(player.m_20148_() + "|" + skillId, gameTime);
                    if (lastTick != null && lastTick == gameTime) {
                        extraNightfallCost = 0.0;
                    }
                }

                // Clamped at zero. A base of 4.0 with an extra of 2.5 becomes 6.5. With the extra
                // already charged this tick it stays 4.0. A negative configured extra of -5.0 on a
                // base of 4.0 gives 0.0.
                float scaledAmount = (float) Math.max(0.0, amount + extraNightfallCost);
                setAmountMethod.invoke(event, scaledAmount);

                if (ModConfigValues.debugLogStaminaEvents) {
                    logger.info(
                            "[EF Stamina Debug] skill='{}' weapon='{}' base={} nightfallArt={} extra={} final={} mode=event_stamina",
                            skillId,
                            weaponId,
                            amount,
                            isNightfallArt,
                            extraNightfallCost,
                            scaledAmount
                    );
                }
                return;
            }

            // Skill does not use stamina: drain the extra cost directly
            if (isNightfallArt && ModConfigValues.nightfallArtsStaminaEnabled) {
                // This path uses the same per-tick key, so the cast-event fallback that follows in
                // handleAnyEvent finds this tick already charged and skips its own drain.
                float fallbackDrain = (float) Math.max(0.0, extraNightfallCost);
                if (fallbackDrain <= 0.0F) {
                    return;
                }

                if (drainStaminaFallback(event, skillId, fallbackDrain, logger) && ModConfigValues.debugLogStaminaEvents) {
                    logger.info(
                            "[EF Stamina Debug] skill='{}' weapon='{}' nightfallArt=true fallbackDrain={} mode=fallback_direct",
                            skillId,
                            weaponId,
                            fallbackDrain
                    );
                }
            }
        } catch (Throwable t) {
            logger.debug("Failed to process Epic Fight skill consume event", t);
        }
    }

    /**
     * Drains stamina directly for Nightfall arts seen on cast, execute, use or consume events. A
     * configured full-drain trigger sets stamina to zero; otherwise the configured extra is
     * subtracted. The per-tick keys shared with handleSkillConsumeEvent keep one event from
     * charging twice.
     */
    private static void handleNightfallFallbackEvent(Object event, Logger logger) {
        try {
            String eventClassName = event.getClass().getName();
            if (!isSkillCastLikeEvent(eventClassName)) {
                return;
            }

            Object skillContainer = invokeNoArg(event, "getSkillContainer");
            if (skillContainer == null) {
                skillContainer = invokeNoArg(event, "getContainer");
            }

            Object skill = resolveSkillFromEvent(event, skillContainer);

            String skillId = resolveSkillIdFromSkill(skill);
            if (!ModConfigValues.isNightfallArtSkill(skillId) || !ModConfigValues.nightfallArtsStaminaEnabled) {
                return;
            }

            Object playerPatch = invokeNoArg(event, "getPlayerPatch");
            if (playerPatch == null && skillContainer != null) {
                playerPatch = invokeNoArg(skillContainer, "getExecutor");
            }
            if (playerPatch == null) {
                return;
            }

            String triggerId = resolveTriggerId(event, skill, skillId);
            if (ModConfigValues.isFullStaminaDrainTrigger(triggerId)) {
                if (drainAllStaminaFromPatch(playerPatch, triggerId, logger) && ModConfigValues.debugLogStaminaEvents) {
                    logger.info("[EF Stamina Debug] trigger='{}' mode=full_drain", triggerId);
                }
                return;
            }

            // Clamped like the consume path, so a zero or negative configured extra drains
            // nothing.
            float drain = (float) Math.max(0.0, ModConfigValues.nightfallArtsExtraStaminaCost);
            if (drain <= 0.0F) {
                return;
            }

            if (drainStaminaFromPatch(playerPatch, skillId, drain, logger) && ModConfigValues.debugLogStaminaEvents) {
                logger.info(
                        "[EF Stamina Debug] skill='{}' fallbackDrain={} mode=eventtype_fallback",
                        skillId,
                        drain
                );
            }
        } catch (Throwable t) {
            logger.debug("Failed to process Nightfall fallback event", t);
        }
    }

    /**
     * Case-sensitive match on the raw class name, covering four event families, consume events
     * included.
     */
    private static boolean isSkillCastLikeEvent(String eventClassName) {
        if (eventClassName == null || eventClassName.isEmpty()) {
            return false;
        }
        return eventClassName.contains("SkillCastEvent")
                || eventClassName.contains("SkillExecuteEvent")
                || eventClassName.contains("SkillUseEvent")
                || eventClassName.contains("SkillConsumeEvent");
    }

    /**
     * Prefers the event's own skill and falls back to the container's. Returns null when neither
     * getter exists or returns a skill.
     */
    private static Object resolveSkillFromEvent(Object event, Object skillContainer) {
        Object skill = invokeNoArg(event, "getSkill");
        if (skill != null) {
            return skill;
        }

        if (skillContainer != null) {
            return invokeNoArg(skillContainer, "getSkill");
        }

        return null;
    }

    /**
     * Registry name as text, or an empty string when the skill is null or has no readable registry
     * name.
     */
    private static String resolveSkillIdFromSkill(Object skill) {
        if (skill == null) {
            return "";
        }
        Object registryName = invokeNoArg(skill, "getRegistryName");
        return registryName == null ? "" : registryName.toString();
    }

    /**
     * Falls back in this order: the skill id when not blank, the animation's registry name, its
     * real animation's registry name or text, the animation's text, the skill's text, and finally
     * String.valueOf(event). So a blank skill id still yields some text.
     */
    private static String resolveTriggerId(Object event, Object skill, String skillId) {
        if (skillId != null && !skillId.isBlank()) {
            return skillId;
        }

        Object animation = invokeNoArg(event, "getAnimation");
        if (animation != null) {
            Object animationRegistryName = invokeNoArg(animation, "getRegistryName");
            if (animationRegistryName != null) {
                return animationRegistryName.toString();
            }

            Object realAnimation = invokeNoArg(animation, "getRealAnimation");
            if (realAnimation != null) {
                Object realAnimationRegistryName = invokeNoArg(realAnimation, "getRegistryName");
                if (realAnimationRegistryName != null) {
                    return realAnimationRegistryName.toString();
                }
                return realAnimation.toString();
            }

            return animation.toString();
        }

        if (skill != null) {
            return skill.toString();
        }

        return String.valueOf(event);
    }

    /**
     * Configured triggers win. Otherwise four Murasama charging and slash spellings, as entity
     * description ids or efn registry ids, force a full drain.
     */
    private static boolean isForcedFullDrainTrigger(String triggerId) {
        if (triggerId == null || triggerId.isBlank()) {
            return false;
        }

        if (ModConfigValues.isFullStaminaDrainTrigger(triggerId)) {
            return true;
        }

        String normalized = triggerId.trim().toLowerCase(Locale.ROOT);
        return normalized.contains("entity.efn.murasama_charging")
                || normalized.contains("entity.efn.murasama_slash")
                || normalized.contains("efn:murasama_charging")
                || normalized.contains("efn:murasama_slash");
    }

    /**
     * Matches the resource by its text, so both a bare STAMINA and a qualified form ending in
     * .STAMINA count, in any case.
     */
    private static boolean isStaminaResource(Object resourceType) {
        if (resourceType == null) {
            return false;
        }

        String normalized = resourceType.toString().trim().toUpperCase(Locale.ROOT);
        return normalized.equals("STAMINA") || normalized.endsWith(".STAMINA");
    }

    /**
     * Uses the cached SkillConsumeEvent handles, so it yields an id only for consume events. Any
     * other event, or any failure, gives an empty string.
     */
    private static String resolveSkillId(Object event) {
        try {
            Object skill = getSkillMethod.invoke(event);
            if (skill == null) {
                return "";
            }
            Object registryName = getSkillRegistryNameMethod.invoke(skill);
            if (registryName == null) {
                return "";
            }
            return registryName.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Registry id of the item in the stack read through m_21205_, used only in debug logs. Any
     * failure gives an empty string.
     */
    private static String resolveMainHandItemId(Object event) {
        try {
            Object playerPatch = getPlayerPatchMethod.invoke(event);
            if (playerPatch == null) {
                return "";
            }
            Object originalPlayer = getOriginalMethod.invoke(playerPatch);
            if (!(originalPlayer instanceof Player player)) {
                return "";
            }
            ItemStack mainHand = player.m_21205_();
            if (mainHand.m_41619_()) {
                return "";
            }

            Item item = mainHand.m_41720_();
            if (item == null) {
                return "";
            }

            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
            return itemId == null ? "" : itemId.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Double-checked setup. After the first attempt, the volatile flags answer without locking,
     * and the lock ensures only one thread runs the lookups. A missing required handle throws into
     * the outer catch and leaves initialized false for good. The stamina trio and getAnimator are
     * optional and are left null when absent.
     */
    private static boolean ensureInitialized() {
        if (initialized) {
            return true;
        }
        if (initAttempted) {
            return false;
        }

        synchronized (EpicFightCompatibility.class) {
            if (initialized) {
                return true;
            }
            if (initAttempted) {
                return false;
            }
            initAttempted = true;

            try {
                Class<?> epicFightCapsClass = Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities");
                epicFightEntityCapability = (Capability<?>) epicFightCapsClass.getField("CAPABILITY_ENTITY").get(null);

                Class<?> playerPatchClass = Class.forName("yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch");
                getEventListenerMethod = playerPatchClass.getMethod("getEventListener");

                Class<?> eventTypeClass = Class.forName("yesman.epicfight.world.entity.eventlistener.PlayerEventListener$EventType");
                skillConsumeEventTypeField = eventTypeClass.getField("SKILL_CONSUME_EVENT");
                // Holds every enum constant, SKILL_CONSUME_EVENT included; attachIfPresent skips
                // that one because it was already registered under LISTENER_ID.
                allEventTypes = eventTypeClass.getEnumConstants();

                Class<?> playerEventListenerClass = Class.forName("yesman.epicfight.world.entity.eventlistener.PlayerEventListener");
                addEventListenerMethod = playerEventListenerClass.getMethod("addEventListener", eventTypeClass, UUID.class, Consumer.class);

                Class<?> skillConsumeEventClass = Class.forName("yesman.epicfight.world.entity.eventlistener.SkillConsumeEvent");
                getResourceTypeMethod = skillConsumeEventClass.getMethod("getResourceType");
                getSkillMethod = skillConsumeEventClass.getMethod("getSkill");
                getPlayerPatchMethod = skillConsumeEventClass.getMethod("getPlayerPatch");
                getAmountMethod = skillConsumeEventClass.getMethod("getAmount");
                setAmountMethod = skillConsumeEventClass.getMethod("setAmount", float.class);

                Class<?> skillClass = Class.forName("yesman.epicfight.skill.Skill");
                getSkillRegistryNameMethod = skillClass.getMethod("getRegistryName");

                getOriginalMethod = playerPatchClass.getMethod("getOriginal");

                Class<?> livingEntityPatchClass = Class.forName("yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch");
                // If any of the three stamina methods is missing, all three are nulled, so the
                // drain helpers that check them return false.
                try {
                    getStaminaMethod = playerPatchClass.getMethod("getStamina");
                    setStaminaMethod = playerPatchClass.getMethod("setStamina", float.class);
                    setStaminaRegenAwaitTicksMethod = playerPatchClass.getMethod("setStaminaRegenAwaitTicks", int.class);
                } catch (NoSuchMethodException ignored) {
                    getStaminaMethod = null;
                    setStaminaMethod = null;
                    setStaminaRegenAwaitTicksMethod = null;
                }

                try {
                    getAnimatorMethod = livingEntityPatchClass.getMethod("getAnimator");
                } catch (NoSuchMethodException ignored) {
                    getAnimatorMethod = null;
                }
                initialized = true;
                return true;
            } catch (Throwable t) {
                EFStaminaIntegrationsMod.LOGGER.warn("[EFSI_INIT_FAIL] Epic Fight compatibility initialization failed. Nightfall stamina hook disabled.", t);
                return false;
            }
        }
    }

    /**
     * Returns false without draining when the stamina handles are missing or the event has no
     * patch. Otherwise it hands over to the per-tick drain.
     */
    private static boolean drainStaminaFallback(Object event, String skillId, float drainAmount, Logger logger) {
        if (getStaminaMethod == null || setStaminaMethod == null) {
            return false;
        }

        try {
            Object playerPatch = getPlayerPatchMethod.invoke(event);
            if (playerPatch == null) {
                return false;
            }

            return drainStaminaFromPatch(playerPatch, skillId, drainAmount, logger);
        } catch (Throwable t) {
            logger.debug("Failed Nightfall fallback stamina drain", t);
            return false;
        }
    }

    /**
     * Subtracts the amount once per player, skill and tick, floored at zero: stamina 10 minus 3
     * becomes 7, and stamina 2 minus 3 becomes 0. The tick is recorded before stamina is read, so
     * a read that throws still counts as this tick's drain.
     */
    private static boolean drainStaminaFromPatch(Object playerPatch, String skillId, float drainAmount, Logger logger) {
        try {
            Object originalPlayer = getOriginalMethod.invoke(playerPatch);
            if (!(originalPlayer instanceof Player player)) {
                return false;
            }

            // Drain at most once per player, skill and game tick
            String key = player.m_20148_() + "|" + skillId;
            long gameTime = player.m_9236_().m_46467_();
            Long lastTick = NIGHTFALL_FALLBACK_DRAIN_TICK.put(key, gameTime);
            if (lastTick != null && lastTick == gameTime) {
                return false;
            }

            float current = ((Number) getStaminaMethod.invoke(playerPatch)).floatValue();
            float updated = Math.max(0.0F, current - drainAmount);
            setStaminaMethod.invoke(playerPatch, updated);
            return true;
        } catch (Throwable t) {
            logger.debug("Failed drainStaminaFromPatch", t);
            return false;
        }
    }

    /**
     * Sets stamina to zero and, when the method is available, delays regeneration by 60 ticks.
     * This happens at most once per tick for each trigger id. Different trigger ids in the same
     * tick each run, and stamina ends at zero either way.
     */
    private static boolean drainAllStaminaFromPatch(Object playerPatch, String triggerId, Logger logger) {
        try {
            if (getStaminaMethod == null || setStaminaMethod == null) {
                return false;
            }

            Object originalPlayer = getOriginalMethod.invoke(playerPatch);
            if (!(originalPlayer instanceof Player player)) {
                return false;
            }

            String key = player.m_20148_() + "|full|" + triggerId;
            long gameTime = player.m_9236_().m_46467_();
            Long lastTick = NIGHTFALL_FALLBACK_DRAIN_TICK.put(key, gameTime);
            if (lastTick != null && lastTick == gameTime) {
                return false;
            }

            setStaminaMethod.invoke(playerPatch, 0.0F);
            if (setStaminaRegenAwaitTicksMethod != null) {
                setStaminaRegenAwaitTicksMethod.invoke(playerPatch, 60);
            }
            return true;
        } catch (Throwable t) {
            logger.debug("Failed drainAllStaminaFromPatch", t);
            return false;
        }
    }

    /**
     * Per-tick Murasama state machine driven by the current animation. Leaving a charge or slash
     * animation starts the 600-tick cooldown. Playing one during cooldown drains all stamina each
     * tick and reports the time left. Starting one off cooldown marks the player active, clears
     * the pending cast and drains all stamina once.
     */
    private static void processMurasamaArtState(ServerPlayer player, Logger logger) {
        try {
            if (!ensureInitialized() || getAnimatorMethod == null) {
                return;
            }

            Object playerPatch = getServerPlayerPatch(player);
            if (playerPatch == null) {
                return;
            }

            Object animator = getAnimatorMethod.invoke(playerPatch);
            if (animator == null) {
                return;
            }

            if (getPlayerForMethod == null) {
                for (Method m : animator.getClass().getMethods()) {
                    if ("getPlayerFor".equals(m.getName()) && m.getParameterCount() == 1) {
                        getPlayerForMethod = m;
                        break;
                    }
                }
            }
            if (getPlayerForMethod == null) {
                return;
            }

            Object animationPlayer = getPlayerForMethod.invoke(animator, new Object[] { null });
            if (animationPlayer == null) {
                return;
            }

            if (getAnimationMethod == null) {
                getAnimationMethod = animationPlayer.getClass().getMethod("getAnimation");
            }

            String animationId = resolveAnimationId(animationPlayer);
            // The animation text must contain murasama plus charge or slash. A murasama_slash
            // animation counts; a murasama animation with neither word does not.
            boolean isMurasamaChargeOrSlash = !animationId.isEmpty()
                && animationId.contains("murasama")
                && (animationId.contains("charge") || animationId.contains("slash"));

            UUID playerId = player.m_20148_();
            boolean wasActive = ACTIVE_MURASAMA_ART_PLAYERS.contains(playerId);

            // Cooldown starts once the art animation ends
            if (!isMurasamaChargeOrSlash) {
                if (wasActive) {
                    ACTIVE_MURASAMA_ART_PLAYERS.remove(playerId);
                    MURASAMA_PENDING_CAST_TICK.remove(playerId);
                    MURASAMA_ART_COOLDOWN_UNTIL.put(playerId, player.m_9236_().m_46467_() + MURASAMA_ART_COOLDOWN_TICKS);
                    if (ModConfigValues.debugLogStaminaEvents) {
                        logger.info("[EF Stamina Debug] player='{}' mode=murasama_cooldown_set_on_end ticks={}", player.m_36316_().getName(), MURASAMA_ART_COOLDOWN_TICKS);
                    }
                }
                return;
            }

            // The cooldown is checked before the active-set add. A player on cooldown is therefore
            // never marked active, and the end of that animation does not restart the cooldown.
            if (isOnMurasamaArtCooldown(player)) {
                // The fixed key murasama_cooldown_active limits this drain to once per tick.
                drainAllStaminaFromPatch(playerPatch, "murasama_cooldown_active", logger);
                sendMurasamaCooldownMessage(player);
                return;
            }

            if (ACTIVE_MURASAMA_ART_PLAYERS.add(playerId)) {
                MURASAMA_PENDING_CAST_TICK.remove(playerId);
                if (drainAllStaminaFromPatch(playerPatch, animationId, logger) && ModConfigValues.debugLogStaminaEvents) {
                    logger.info("[EF Stamina Debug] animation='{}' mode=animation_poll_full_drain", animationId);
                }
            }
        } catch (Throwable t) {
            logger.debug("Failed processMurasamaArtState", t);
        }

        // Reached only when the try block finishes without an early return, or after an exception,
        // since each return inside the try leaves the method.
        applyMurasamaCastFallbackCooldown(player, logger);
    }

    /**
     * Removes the cooldown at or after its end tick, together with the message throttle, so the
     * next cooldown's first message is not delayed by an old stamp.
     */
    private static void clearExpiredMurasamaCooldown(ServerPlayer player) {
        Long until = MURASAMA_ART_COOLDOWN_UNTIL.get(player.m_20148_());
        if (until == null) {
            return;
        }
        if (player.m_9236_().m_46467_() >= until) {
            MURASAMA_ART_COOLDOWN_UNTIL.remove(player.m_20148_());
            MURASAMA_LAST_COOLDOWN_MESSAGE.remove(player.m_20148_());
        }
    }

    /**
     * Example: a cast stamped at tick 100 with no confirming animation sets a cooldown ending at
     * 705, at tick 105. put replaces any existing end. The debug line is logged only when no end
     * existed or the new end is later.
     */
    private static void applyMurasamaCastFallbackCooldown(ServerPlayer player, Logger logger) {
        UUID playerId = player.m_20148_();
        Long pendingTick = MURASAMA_PENDING_CAST_TICK.get(playerId);
        if (pendingTick == null) {
            return;
        }

        // A tracked cast that was not confirmed by animation still starts the cooldown
        long now = player.m_9236_().m_46467_();
        if (now - pendingTick < MURASAMA_CAST_FALLBACK_GRACE_TICKS) {
            return;
        }

        MURASAMA_PENDING_CAST_TICK.remove(playerId);
        ACTIVE_MURASAMA_ART_PLAYERS.remove(playerId);

        long cooldownUntil = now + MURASAMA_ART_COOLDOWN_TICKS;
        Long existingUntil = MURASAMA_ART_COOLDOWN_UNTIL.put(playerId, cooldownUntil);
        if (ModConfigValues.debugLogStaminaEvents && (existingUntil == null || existingUntil < cooldownUntil)) {
            logger.info("[EF Stamina Debug] player='{}' mode=murasama_cooldown_fallback_set ticks={}", player.m_36316_().getName(), MURASAMA_ART_COOLDOWN_TICKS);
        }
    }

    /**
     * Drops whichever of the two windows has reached its end tick. The allow window is checked in
     * both branches, so it expires even when no no-damage window exists.
     */
    private static void clearExpiredYamatoNoDamageWindow(ServerPlayer player) {
        Long until = YAMATO_NO_DAMAGE_UNTIL.get(player.m_20148_());
        if (until == null) {
            Long allowUntil = YAMATO_END_ALLOW_UNTIL.get(player.m_20148_());
            if (allowUntil != null && player.m_9236_().m_46467_() >= allowUntil) {
                YAMATO_END_ALLOW_UNTIL.remove(player.m_20148_());
            }
            return;
        }
        if (player.m_9236_().m_46467_() >= until) {
            YAMATO_NO_DAMAGE_UNTIL.remove(player.m_20148_());
        }
        Long allowUntil = YAMATO_END_ALLOW_UNTIL.get(player.m_20148_());
        if (allowUntil != null && player.m_9236_().m_46467_() >= allowUntil) {
            YAMATO_END_ALLOW_UNTIL.remove(player.m_20148_());
        }
    }

    /**
     * Runs each tick for holders. A Judgement Cut End animation keeps a 5-tick allow window open,
     * and a yamato or forced-keyword animation keeps a 5-tick no-damage window open, so either
     * lasts up to 5 ticks past the animation. An empty animation id also refreshes the no-damage
     * window.
     */
    private static void refreshYamatoNoDamageWindowFromAnimation(ServerPlayer player) {
        if (!isHoldingZeroDamageItem(player)) {
            return;
        }

        String animationId = resolvePlayerAnimationId(player);
        if (isJudgementCutEndIdentifier(animationId)) {
            YAMATO_END_ALLOW_UNTIL.put(player.m_20148_(), player.m_9236_().m_46467_() + 5L);
            YAMATO_NO_DAMAGE_UNTIL.remove(player.m_20148_());
            return;
        }

        if (!animationId.isEmpty()
                && !animationId.contains("yamato") && !containsAny(animationId, YAMATO_FORCED_ZERO_DAMAGE_WINDOW_KEYWORDS)) {
            return;
        }

        // put replaces a longer window set by a skill event: an end of 1080 set at tick 1000
        // becomes 1006 when refreshed at tick 1001.
        YAMATO_NO_DAMAGE_UNTIL.put(player.m_20148_(), player.m_9236_().m_46467_() + 5L);
        YAMATO_END_ALLOW_UNTIL.remove(player.m_20148_());
    }

    /**
     * Strict comparison, as for the no-damage window: an end tick of 1005 is active through 1004.
     */
    private static boolean isYamatoEndAllowWindowActive(Player player) {
        if (player == null) {
            return false;
        }
        Long until = YAMATO_END_ALLOW_UNTIL.get(player.m_20148_());
        return until != null && player.m_9236_().m_46467_() < until;
    }

    /**
     * The player must be non-null here, unlike in the window checks. A cooldown ending at 705 is
     * active through tick 704.
     */
    private static boolean isOnMurasamaArtCooldown(Player player) {
        Long until = MURASAMA_ART_COOLDOWN_UNTIL.get(player.m_20148_());
        if (until == null) {
            return false;
        }
        return player.m_9236_().m_46467_() < until;
    }

    /**
     * Applies the same Murasama matching that enforceMurasamaArtCooldownOnCast uses for skill ids,
     * here to skill and trigger ids alike. Blank input gives false.
     */
    private static boolean isMurasamaArtIdentifier(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }

        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("efn:murasama")
                || normalized.contains("murasama_charging")
                || normalized.contains("murasama_slash");
    }

    /**
     * Sends the remaining time at most once per 20 ticks, and does nothing when no cooldown entry
     * exists.
     */
    private static void sendMurasamaCooldownMessage(ServerPlayer player) {
        Long until = MURASAMA_ART_COOLDOWN_UNTIL.get(player.m_20148_());
        if (until == null) {
            return;
        }

        long now = player.m_9236_().m_46467_();
        Long lastMessageTick = MURASAMA_LAST_COOLDOWN_MESSAGE.get(player.m_20148_());
        if (lastMessageTick != null && now - lastMessageTick < COOLDOWN_MESSAGE_INTERVAL_TICKS) {
            return;
        }

        // Ceiling division by 20: 21 ticks left shows 2s, 20 shows 1s, 1 shows 1s and 0 shows 0s.
        long remainingTicks = Math.max(0L, until - now);
        // Round up to whole seconds
        long remainingSeconds = (remainingTicks + 19L) / 20L;
        player.m_5661_(Component.m_237113_("Murasama arts cooldown: " + remainingSeconds + "s remaining"), true);
        MURASAMA_LAST_COOLDOWN_MESSAGE.put(player.m_20148_(), now);
    }

    /**
     * True while a server player's current animation text contains murasama and either charge or
     * slash. Any failed reflective step gives false, so a missing animator never blocks a hit.
     */
    private static boolean isNightfallChargeOrSlashActive(Player player) {
        try {
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return false;
            }
            if (!ensureInitialized() || getAnimatorMethod == null) {
                return false;
            }

            Object playerPatch = getServerPlayerPatch(serverPlayer);
            if (playerPatch == null) {
                return false;
            }

            Object animator = getAnimatorMethod.invoke(playerPatch);
            if (animator == null) {
                return false;
            }

            if (getPlayerForMethod == null) {
                for (Method m : animator.getClass().getMethods()) {
                    if ("getPlayerFor".equals(m.getName()) && m.getParameterCount() == 1) {
                        getPlayerForMethod = m;
                        break;
                    }
                }
            }
            if (getPlayerForMethod == null) {
                return false;
            }

            Object animationPlayer = getPlayerForMethod.invoke(animator, new Object[] { null });
            if (animationPlayer == null) {
                return false;
            }

            String animationId = resolveAnimationId(animationPlayer);
            if (animationId.isEmpty()) {
                return false;
            }

            return animationId.contains("murasama") && (animationId.contains("charge") || animationId.contains("slash"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads the patch from the Epic Fight capability. Returns null when setup has not provided the
     * capability, when the player has no patch, or when the lookup throws.
     */
    private static Object getServerPlayerPatch(ServerPlayer player) {
        if (player == null || epicFightEntityCapability == null) {
            return null;
        }

        try {
            return player.getCapability(epicFightEntityCapability).resolve().orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Text of the animation the player is running, preferring its real animation when
     * getRealAnimation yields one. Optional results are unwrapped at both levels, and the text is
     * lower-cased. getAnimation is cached from the first animation player's class.
     */
    private static String resolveAnimationId(Object animationPlayer) {
        try {
            if (animationPlayer == null) {
                return "";
            }

            if (getAnimationMethod == null) {
                getAnimationMethod = animationPlayer.getClass().getMethod("getAnimation");
            }

            Object animationRef = getAnimationMethod.invoke(animationPlayer);
            Object animationObj = unwrapOptional(animationRef);
            if (animationObj == null) {
                return "";
            }

            Object realAnimation = invokeNoArg(animationObj, "getRealAnimation");
            realAnimation = unwrapOptional(realAnimation);

            return String.valueOf(realAnimation != null ? realAnimation : animationObj).toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Empty Optionals become null, so callers test a single null case whether or not the accessor
     * returns an Optional.
     */
    private static Object unwrapOptional(Object value) {
        if (value instanceof Optional<?> optional) {
            return optional.orElse(null);
        }
        return value;
    }

    /**
     * Looks up public methods only, by exact name and with no parameters. A missing method, an
     * access error, or an exception thrown by the method all give null, so callers cannot tell
     * these apart from a genuine null result.
     */
    private static Object invokeNoArg(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Calls a public one-argument method only if the target's class has it with exactly the given
     * parameter type. Every failure is ignored, so callers can try several setters and let
     * whichever exists take effect.
     */
    private static void invokeOneArgIfPresent(Object target, String methodName, Class<?> argType, Object argValue) {
        if (target == null) {
            return;
        }

        try {
            Method method = target.getClass().getMethod(methodName, argType);
            method.invoke(target, argValue);
        } catch (Throwable ignored) {
        }
    }
}
