// Stand-in for a Forge 1.20.1 dedicated server: it loads the mods, keeps one level with players
// and living entities by name, and runs console commands, each doing what the game does for
// that action. The commands are listed in the README.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public final class MinecraftServer {
    private final PrintStream console;
    private final IEventBus forgeBus = IEventBus.create();
    private final ModLoader modLoader;
    private final Level level = new Level();
    private final Map<String, LivingEntity> entities = new HashMap<>();

    /**
     * Loads the mods, with the game directory holding config/, leaving out the given mod ids.
     */
    public MinecraftServer(Path gameDir, Set<String> without, PrintStream console) throws Exception {
        this.console = console;
        this.modLoader = new ModLoader(gameDir, without, forgeBus);
    }

    /**
     * Arguments: --without MODID, any number of times. Then one command a line from standard
     * input, until quit or its end.
     */
    public static void main(String[] args) throws Exception {
        Set<String> without = new HashSet<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--without")) {
                without.add(args[i + 1]);
            }
        }
        MinecraftServer server = new MinecraftServer(Path.of(""), without, System.out);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null && !line.trim().equals("quit"); line = input.readLine()) {
            if (!line.isBlank()) {
                System.out.println(server.execute(line));
            }
        }
    }

    public ModLoader getModLoader() {
        return modLoader;
    }

    /**
     * Parses one command line and returns what it prints.
     */
    public String execute(String line) {
        String[] args = line.trim().split("\\s+");
        try {
            return switch (args[0]) {
                case "join" -> join(args[1], position(args, 2));
                case "tick" -> tick(args.length > 1 ? Integer.parseInt(args[1]) : 1);
                case "reload" -> reload();
                case "hold" -> hold(args[1], args[2], args.length > 3 && args[3].equals("offhand"));
                case "respawn" -> respawn(args[1]);
                case "skill" -> skill(args[1], args[2], args[3], Float.parseFloat(args[4]),
                        args.length > 6 ? args[5] : null, args.length > 6 ? Integer.parseInt(args[6]) : 0);
                case "anim" -> anim(args[1], args[2], Integer.parseInt(args[3]));
                case "status" -> status(args[1]);
                case "spawn" -> spawn(args[1], args[2], position(args, 3));
                case "hit" -> hit(args[1], args[2], args[3], Float.parseFloat(args[4]), args.length > 5 ? args[5] : null);
                default -> "unknown command: " + args[0];
            };
        } catch (IndexOutOfBoundsException e) {
            return "missing arguments: " + line.trim();
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    public String join(String name, double[] position) {
        checkNameFree(name);
        GameProfile profile = new GameProfile(UUID.randomUUID(), name);
        ServerPlayer player = new ServerPlayer(lookup(ForgeRegistries.ENTITY_TYPES, "minecraft:player", "entity type"),
                level, profile, position[0], position[1], position[2], console);
        givePatch(player);
        entities.put(name, player);
        level.players.add(player);
        forgeBus.post(new EntityJoinLevelEvent(player));
        forgeBus.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return name + " joined";
    }

    /**
     * Each tick: game time plus one, then for each player its tick count plus one, the START and
     * END player tick events, and its Epic Fight patch's tick.
     */
    public String tick(int ticks) {
        // Only players are ticked here. The game ticks every entity in the level, so a spawned mob
        // here never gets a tick.
        for (int i = 0; i < ticks; i++) {
            level.gameTime++;
            for (Player player : List.copyOf(level.players)) {
                player.f_19797_++;
                forgeBus.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
                forgeBus.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
                patch(player).ifPresent(PlayerPatch::tick);
            }
        }
        return "game time " + level.m_46467_();
    }

    public String reload() {
        modLoader.reload();
        return "configs reloaded";
    }

    /**
     * A registered item, or air for nothing.
     */
    public String hold(String name, String itemId, boolean offhand) {
        LivingEntity entity = entity(name);
        ItemStack stack = itemId.equals("air") ? ItemStack.EMPTY : new ItemStack(lookup(ForgeRegistries.ITEMS, itemId, "item"));
        if (offhand) {
            entity.offHand = stack;
        } else {
            entity.mainHand = stack;
        }
        return name + " holds " + itemId + (offhand ? " in the off hand" : " in the main hand");
    }

    /**
     * The player's health comes back and Epic Fight gives it a new patch, then Clone and
     * PlayerRespawnEvent are posted.
     */
    public String respawn(String name) {
        ServerPlayer player = player(name);
        // This stub keeps the same entity, and Clone gets only that entity. In the game,
        // respawning builds a new ServerPlayer and Clone carries both the old and the new one.
        player.health = LivingEntity.MAX_HEALTH;
        givePatch(player);
        forgeBus.post(new PlayerEvent.Clone(player));
        forgeBus.post(new PlayerEvent.PlayerRespawnEvent(player));
        return name + " respawned";
    }

    /**
     * The player casts the skill; the animation, when given, plays for its ticks.
     */
    public String skill(String name, String skillId, String resourceType, float amount, String animation, int animationTicks) {
        PlayerPatch patch = patchOf(name);
        boolean cast = patch.castSkill(new Skill(id(skillId), resourceType, amount), animation, animationTicks);
        return name + " cast " + skillId + ": " + (cast ? "ok" : "cancelled") + ", stamina " + patch.getStamina();
    }

    public String anim(String name, String animation, int ticks) {
        patchOf(name).getAnimator().playAnimation(animation, ticks);
        return name + " plays " + animation + " for " + ticks + " ticks";
    }

    public String status(String name) {
        LivingEntity entity = entity(name);
        String epicFight = patch(entity).map(patch -> " stamina=" + patch.getStamina()
                + " regenWait=" + patch.getStaminaRegenAwaitTicks()
                + " animation=" + Optional.ofNullable(patch.getAnimator().getPlayerFor(null).getAnimation()).orElse("none")).orElse("");
        return name + epicFight + " main=" + itemId(entity.m_21205_()) + " off=" + itemId(entity.m_21206_()) + " health=" + entity.health;
    }

    public String spawn(String typeId, String name, double[] position) {
        checkNameFree(name);
        LivingEntity entity = new LivingEntity(lookup(ForgeRegistries.ENTITY_TYPES, typeId, "entity type"),
                level, UUID.randomUUID(), position[0], position[1], position[2]);
        entities.put(name, entity);
        forgeBus.post(new EntityJoinLevelEvent(entity));
        return name + " spawned as " + typeId;
    }

    /**
     * The attacker is a name or "-"; the direct entity defaults to the attacker. LivingAttackEvent,
     * then LivingHurtEvent and LivingDamageEvent, each with the amount the one before left; the
     * victim loses what is left.
     */
    public String hit(String attackerName, String victimName, String messageId, float amount, String directName) {
        Entity attacker = attackerName.equals("-") ? null : entity(attackerName);
        LivingEntity victim = entity(victimName);
        DamageSource source = new DamageSource(messageId, directName == null ? attacker : entity(directName), attacker);
        String stoppedAt = null;
        LivingHurtEvent hurt = new LivingHurtEvent(victim, source, amount);
        LivingDamageEvent damage = null;
        // Every hit is applied here, even several in one tick. The game ignores most hits that
        // arrive during the victim's short invulnerability after a hit.
        if (forgeBus.post(new LivingAttackEvent(victim, source, amount))) {
            stoppedAt = "attack";
        } else if (forgeBus.post(hurt)) {
            stoppedAt = "hurt";
        } else {
            // The hurt amount goes straight into LivingDamageEvent. The game first takes off
            // armor, protection and absorption, so the same hit can deal less there.
            damage = new LivingDamageEvent(victim, source, hurt.getAmount());
            if (forgeBus.post(damage)) {
                stoppedAt = "damage";
            }
        }
        float dealt = stoppedAt == null ? damage.getAmount() : 0.0F;
        victim.health = Math.max(0.0F, victim.health - dealt);
        return "hit on " + victimName + (stoppedAt == null ? "" : " stopped at " + stoppedAt)
                + ": dealt " + dealt + ", health " + victim.health;
    }

    private static double[] position(String[] args, int from) {
        double[] position = new double[3];
        for (int i = 0; i < 3 && args.length >= from + 3; i++) {
            position[i] = Double.parseDouble(args[from + i]);
        }
        return position;
    }

    private void checkNameFree(String name) {
        if (entities.containsKey(name)) {
            throw new IllegalArgumentException("name in use: " + name);
        }
    }

    public LivingEntity entity(String name) {
        LivingEntity entity = entities.get(name);
        if (entity == null) {
            throw new IllegalArgumentException("unknown entity: " + name);
        }
        return entity;
    }

    private ServerPlayer player(String name) {
        if (entities.get(name) instanceof ServerPlayer player) {
            return player;
        }
        throw new IllegalArgumentException("unknown player: " + name);
    }

    private static ResourceLocation id(String text) {
        ResourceLocation id = ResourceLocation.m_135820_(text);
        if (id == null) {
            throw new IllegalArgumentException("invalid id: " + text);
        }
        return id;
    }

    private static <V> V lookup(ForgeRegistry<V> registry, String text, String kind) {
        V value = registry.getValue(id(text));
        if (value == null) {
            throw new IllegalArgumentException("unknown " + kind + ": " + text);
        }
        return value;
    }

    private static String itemId(ItemStack stack) {
        return stack.m_41619_() ? "air" : ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString();
    }

    /**
     * What Epic Fight does for a new player entity, when it is loaded.
     */
    private static void givePatch(Player player) {
        if (ModList.get().isLoaded("epicfight")) {
            player.attachCapability(EpicFightCapabilities.CAPABILITY_ENTITY, new PlayerPatch(player));
        }
    }

    private static Optional<PlayerPatch> patch(Entity entity) {
        return entity.getCapability(EpicFightCapabilities.CAPABILITY_ENTITY).resolve().map(PlayerPatch.class::cast);
    }

    private PlayerPatch patchOf(String name) {
        return patch(player(name)).orElseThrow(() -> new IllegalArgumentException("no Epic Fight patch: " + name));
    }
}
