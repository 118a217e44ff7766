// Stand-in for the NeoForge loader and the Minecraft game: starts the mod and a server and drives them from console lines.
package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.belnenor.EscalationNeoForge;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.Container;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Equippable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The example console. {@code start} does the loader's part (mod bus, the mod's constructor,
 * registration events, client registration) and the game's (config, levels, server start);
 * {@code run} takes one console line and returns what players see and what the world did.
 */
public final class ExampleHost {
    private static boolean loaded;
    private static final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> TABS = new LinkedHashMap<>();
    private static ModContainer container;
    private MinecraftServer server;
    private CommandDispatcher<CommandSourceStack> dispatcher;
    private Screen shownScreen;

    public static void main(String[] args) throws IOException {
        ExampleHost host = new ExampleHost();
        host.start(Path.of(args.length > 0 ? args[0] : "target/world"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            host.run(line).forEach(System.out::println);
            if (host.server == null) return;
        }
        host.run("stop").forEach(System.out::println);
    }

    /** Loads the mod once per process, then starts a server on the world folder. */
    public void start(Path worldDir) {
        if (!loaded) loadMod();
        server = new MinecraftServer(worldDir);
        ConfigTracker.loadServerConfigs(container, worldDir);
        ServerLifecycleHooks.setCurrentServer(server);
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        server.loadAll();
        // ServerStartedEvent follows loadAll directly, unlike NeoForge, which posts a
        // ServerStartingEvent before it; this stub never posts ServerStartingEvent, so handlers of
        // that event do not run here.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    private static void loadMod() {
        Blocks.bootstrap();
        Items.bootstrap();
        EntityTypes.bootstrap();
        ParticleTypes.bootstrap();
        CreativeModeTabs.bootstrap();
        IEventBus modBus = BusBuilder.builder().build();
        container = new ModContainer("escalation");
        ModList.get().add(container);
        new EscalationNeoForge(modBus, container);
        // Only the registration, attribute, payload, creative tab and client registration events
        // reach the mod bus here; the setup events NeoForge posts while loading, such as
        // FMLCommonSetupEvent and FMLClientSetupEvent, are never posted in this stub.
        for (Registry<?> registry : BuiltInRegistries.REGISTRIES) modBus.post(new RegisterEvent(registry));
        modBus.post(new EntityAttributeCreationEvent()).getAttributes().forEach((type, supplier) -> DefaultAttributes.put(type, supplier));
        modBus.post(new RegisterPayloadHandlersEvent());
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            ResourceKey<CreativeModeTab> key = ResourceKey.create(net.minecraft.core.registries.Registries.CREATIVE_MODE_TAB, BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab));
            TABS.put(key, modBus.post(new BuildCreativeModeTabContentsEvent(key)).getEntries());
        }
        Minecraft.getInstance().registerClient(modBus);
        modBus.post(new RegisterClientPayloadHandlersEvent());
        loaded = true;
    }

    public MinecraftServer server() { return server; }

    /** Runs one console line; the result is what it printed. */
    public List<String> run(String line) {
        List<String> out = new ArrayList<>();
        String[] w = line.trim().split("\\s+");
        try {
            if (w.length > 1 && w[1].startsWith("/")) {
                command(player(w[0]), line.trim().substring(line.trim().indexOf('/') + 1));
            } else {
                verb(w, line.trim(), out);
            }
        } catch (RuntimeException e) {
            out.add("error: " + e.getMessage());
        }
        if (server != null) collect(out);
        return out;
    }

    private void verb(String[] w, String line, List<String> out) {
        switch (w[0]) {
            case "join" -> join(w[1]);
            case "leave" -> {
                ServerPlayer player = player(w[1]);
                if (Minecraft.getInstance().player == player) Minecraft.getInstance().logOut();
                server.getPlayerList().remove(player);
                out.add("[server] " + player.getPlainName() + " left the game");
            }
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++) {
                    server.tick();
                    net.minecraft.util.Util.awaitBackground();
                }
            }
            case "time" -> server.overworld().setDayTime(Long.parseLong(w[1]));
            case "difficulty" -> server.setDifficulty(Difficulty.valueOf(w[1].toUpperCase(Locale.ROOT)), true);
            // Only mobGriefing and mobDrops can be set, and only to a boolean; any other name
            // throws and is printed as an error. The game's gamerule command accepts every rule.
            case "gamerule" -> server.getGameRules().set(List.of(GameRules.MOB_GRIEFING, GameRules.MOB_DROPS).stream().filter(r -> r.name().equals(w[1]))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("no game rule " + w[1])), Boolean.parseBoolean(w[2]), server);
            case "summon" -> summon(w, out);
            case "give" -> give(player(w[1]), item(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1, out);
            case "select" -> {
                ServerPlayer player = player(w[1]);
                player.selectSlot(Integer.parseInt(w[2]));
                out.add("[select] " + player.getPlainName() + " holds " + player.getMainHandItem());
            }
            case "use" -> {
                ServerPlayer player = player(w[1]);
                ItemStack held = player.getMainHandItem();
                out.add("[use] " + held + " -> " + held.getItem().use(player.level(), player, InteractionHand.MAIN_HAND));
            }
            case "place" -> place(player(w[1]), block(w[2]), pos(w, 3), out);
            case "click" -> {
                if (w[2].startsWith("#")) interact(player(w[1]), entity(w[2]), out);
                else click(player(w[1]), pos(w, 2), out);
            }
            case "break" -> breakBlock(player(w[1]), pos(w, 2), out);
            case "put" -> put(player(w[1]), pos(w, 2), out);
            case "sneak" -> player(w[1]).setShiftKeyDown(w[2].equals("on"));
            case "attack" -> {
                // The player turns to what it hits.
                ServerPlayer player = player(w[1]);
                Entity target = entity(w[2]);
                player.setYRot((float) Math.toDegrees(Math.atan2(target.getZ() - player.getZ(), target.getX() - player.getX())) - 90.0F);
                player.attack(target);
            }
            case "hurt" -> hurt(w);
            case "tp" -> {
                ServerPlayer player = player(w[1]);
                ServerLevel level = w.length > 5 ? server.getLevel(Level.dimensionKey(w[5])) : player.level();
                player.teleportTo(level, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                player.setDeltaMovement(0, 0, 0);
            }
            case "entities" -> entities(w.length > 1 ? Double.parseDouble(w[1]) : -1, out);
            case "screen" -> {
                List<String> lines = Minecraft.getInstance().renderScreen();
                out.add(lines.isEmpty() ? "[screen] none" : "[screen] " + Minecraft.getInstance().gui.screen().getClass().getSimpleName());
                lines.forEach(l -> out.add("  " + l));
            }
            case "press" -> out.add("[press] " + (Minecraft.getInstance().press(line.substring(6)) ? "pressed" : "no such button"));
            case "type" -> out.add("[type] " + (Minecraft.getInstance().typeText(line.substring(5)) ? "typed" : "no text box"));
            case "hud" -> hud(out);
            case "client" -> client(out);
            case "tabs" -> TABS.forEach((key, stacks) -> {
                if (!stacks.isEmpty()) out.add("[tab " + key.identifier() + "] " + stacks.stream().map(s -> s.getItem().toString()).collect(Collectors.joining(", ")));
            });
            case "sounds", "particles" -> server.getAllLevels().forEach(l -> l.drain(w[0]).forEach(s -> out.add("[" + w[0] + "] " + s)));
            case "save" -> {
                server.saveAll();
                out.add("[server] saved");
            }
            case "stop" -> stop(out);
            default -> out.add("error: unknown verb " + w[0]);
        }
    }

    /** Fires the stopping event, saves and ends the server. */
    public void stop(List<String> out) {
        for (ServerPlayer p : new ArrayList<>(server.getPlayerList().getPlayers())) {
            if (Minecraft.getInstance().player == p) Minecraft.getInstance().logOut();
            server.getPlayerList().remove(p);
        }
        // NeoForge also posts a ServerStoppedEvent once the server has shut down; this stub posts
        // none, so only stopping handlers run.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.saveAll();
        ServerLifecycleHooks.setCurrentServer(null);
        collect(out);
        out.add("[server] stopped");
        server = null;
    }

    private void join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), name, id);
        BlockPos spawn = server.overworld().getRespawnData().pos();
        player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        server.getPlayerList().placeNewPlayer(player);
        if (Minecraft.getInstance().player == null) Minecraft.getInstance().logIn(player);
        player.sendSystemMessage(Component.literal(name + " joined the game"));
    }

    private void command(ServerPlayer player, String command) {
        try {
            dispatcher.execute(command, CommandSourceStack.forPlayer(player));
        } catch (CommandSyntaxException e) {
            player.sendSystemMessage(Component.literal(e.getMessage()));
        }
    }

    private void summon(String[] w, List<String> out) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id(w[1]));
        if (type == null) throw new IllegalArgumentException("no entity type " + w[1]);
        // With no sixth word the mob spawns with reason NATURAL, unlike the game's summon command,
        // which always spawns with COMMAND.
        EntitySpawnReason reason = w.length > 5 ? EntitySpawnReason.valueOf(w[5].toUpperCase(Locale.ROOT)) : EntitySpawnReason.NATURAL;
        Entity entity = type.spawn(server.overworld(), pos(w, 2), reason);
        out.add(entity == null ? "[summon] " + type + " did not spawn" : "[summon] " + describe(entity));
    }

    /** Armour goes to its slot when free, anything else to the empty hand or the inventory. */
    private void give(ServerPlayer player, Item item, int count, List<String> out) {
        ItemStack stack = new ItemStack(item, count);
        String got = stack.toString();
        player.getStats().increment(Stats.ITEM_PICKED_UP, item, count);
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        // Armour goes straight onto a free slot, and other items go to an empty main hand first,
        // unlike the game's give command, which only adds to the inventory and drops what does not
        // fit.
        if (equippable != null && equippable.slot().isArmor() && player.getItemBySlot(equippable.slot()).isEmpty()) player.setItemSlot(equippable.slot(), stack);
        else if (player.getMainHandItem().isEmpty()) player.setItemSlot(EquipmentSlot.MAINHAND, stack);
        else if (!player.addItem(stack)) player.drop(stack, false);
        out.add("[give] " + player.getPlainName() + " got " + got);
    }

    /** The block goes in; the place event may take it back. */
    private void place(ServerPlayer player, Block block, BlockPos pos, List<String> out) {
        ServerLevel level = player.level();
        BlockState before = level.getBlockState(pos);
        BlockState state = block.defaultBlockState();
        level.setBlockAndUpdate(pos, state);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, state, player)).isCanceled()) {
            level.setBlockAndUpdate(pos, before);
            out.add("[place] refused");
        } else {
            // Placed from the held item: the block takes the stack's components (a head's name) and uses it up.
            ItemStack held = player.getMainHandItem();
            if (held.is(block.asItem())) {
                if (level.getBlockEntity(pos) != null) level.getBlockEntity(pos).applyComponentsFromItemStack(held);
                if (!player.isCreative()) held.shrink(1);
            }
            out.add("[place] " + block + " at " + pos.toShortString());
        }
    }

    /** The right-click event runs; when no handler takes it, a door opens or shuts, a bed is slept in. */
    private void click(ServerPlayer player, BlockPos pos, List<String> out) {
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos));
        BlockState state = player.level().getBlockState(pos);
        // Only doors and beds react to an uncancelled click here, unlike the game, where every
        // block's own use runs, so levers, buttons, chests and the like do nothing in this stub.
        // An iron door also opens and shuts by hand here, though in the game it does not.
        if (!event.isCanceled() && state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock door) {
            door.setOpen(player, player.level(), state, pos, !door.isOpen(state));
        } else if (!event.isCanceled() && state.getBlock() instanceof net.minecraft.world.level.block.BedBlock) {
            player.startSleepInBed(pos);
        }
        out.add("[click] " + state + " -> " + (event.isCanceled() ? event.getCancellationResult() : "PASS"));
    }

    /** The entity-interact event runs; when no handler takes it, the entity's own interaction does. */
    private void interact(ServerPlayer player, Entity target, List<String> out) {
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target));
        out.add("[click] " + target.getType() + " -> " + (event.isCanceled() ? event.getCancellationResult() : target.interact(player, InteractionHand.MAIN_HAND)));
    }

    /** The held stack moves into the container's first free slot, as the player would move it in its screen. */
    private void put(ServerPlayer player, BlockPos pos, List<String> out) {
        if (!(player.level().getBlockEntity(pos) instanceof Container container)) {
            out.add("error: no container at " + pos.toShortString());
            return;
        }
        ItemStack held = player.getMainHandItem();
        for (int slot = 0; slot < container.getContainerSize() && !held.isEmpty(); slot++) {
            if (container.getItem(slot).isEmpty()) container.setItem(slot, held.split(held.getCount()));
        }
        out.add("[put] " + container);
    }

    private void breakBlock(ServerPlayer player, BlockPos pos, List<String> out) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, state, player)).isCanceled()) {
            out.add("[break] refused");
            return;
        }
        level.destroyBlock(pos, !player.isCreative(), player, 512);
    }

    private void hurt(String[] w) {
        Entity target = entity(w[1]);
        ServerLevel level = (ServerLevel) target.level();
        Entity attacker = w.length > 3 ? entity(w[3]) : null;
        var source = attacker instanceof ServerPlayer p ? level.damageSources().playerAttack(p)
                : attacker instanceof LivingEntity l ? level.damageSources().mobAttack(l) : level.damageSources().generic();
        target.hurtServer(level, source, Float.parseFloat(w[2]));
    }

    private void entities(double radius, List<String> out) {
        ServerPlayer near = server.getPlayerList().getPlayers().isEmpty() ? null : server.getPlayerList().getPlayers().get(0);
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                if (e.isRemoved() || radius >= 0 && (near == null || near.level() != level || e.distanceToSqr(near) > radius * radius)) continue;
                out.add(describe(e));
            }
        }
    }

    /** One entity in one line: id, type, place, health, name, tags, gear, modifiers, goals. */
    static String describe(Entity e) {
        StringBuilder b = new StringBuilder(String.format(Locale.ROOT, "#%d %s %s (%.1f, %.1f, %.1f)", e.getId(), e.getType(),
                e.level().dimension().identifier().getPath(), e.getX(), e.getY(), e.getZ()));
        if (e instanceof LivingEntity l) b.append(String.format(Locale.ROOT, " hp %.1f/%.1f", l.getHealth(), l.getMaxHealth()));
        if (e.hasCustomName()) b.append(" \"").append(e.getCustomName().getString()).append('"');
        if (e instanceof net.minecraft.world.entity.item.ItemEntity item) {
            b.append(' ').append(item.getItem());
            Component name = item.getItem().get(DataComponents.CUSTOM_NAME);
            if (name != null) b.append(" \"").append(name.getString()).append('"');
        }
        if (!e.entityTags().isEmpty()) b.append(" tags").append(e.entityTags());
        if (e instanceof LivingEntity l) {
            List<String> gear = new ArrayList<>();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = l.getItemBySlot(slot);
                if (stack.isEmpty()) continue;
                var enchants = net.minecraft.world.item.enchantment.EnchantmentHelper.getEnchantmentsForCrafting(stack);
                gear.add(slot.getName() + "=" + stack.getItem() + (enchants.isEmpty() ? "" : enchants.toString()));
            }
            if (!gear.isEmpty()) b.append(" gear").append(gear);
            List<String> mods = new ArrayList<>();
            l.getAttributes().instances().forEach((attribute, instance) -> {
                for (AttributeModifier m : instance.getModifiers()) {
                    if (m.id().getNamespace().equals("escalation")) mods.add(attribute.value() + " " + m.id().getPath() + " " + m.amount());
                }
            });
            if (!mods.isEmpty()) b.append(" mods").append(mods);
            for (var effect : l.getActiveEffects()) b.append(" effect[").append(effect).append(']');
            if (l.isUsingItem()) b.append(" using ").append(l.getUseItem().getItem());
        }
        if (e instanceof Mob m) {
            if (m.getTarget() != null) b.append(" target=#").append(m.getTarget().getId());
            List<String> goals = new ArrayList<>();
            for (WrappedGoal g : m.goalSelector.getAvailableGoals()) {
                Class<?> kind = g.getGoal().getClass();
                goals.add((g.isRunning() ? "*" : "") + (kind.isAnonymousClass() ? kind.getSuperclass() : kind).getSimpleName());
            }
            b.append(" goals").append(goals);
        }
        if (e instanceof com.geckolib.animatable.GeoEntity geo) b.append(" anim").append(geo.getAnimatableInstanceCache().currentAnimations());
        return b.toString();
    }

    /** The threat gauge and the strategic badge, with the boss bars the local player sees. */
    private void hud(List<String> out) {
        Minecraft mc = Minecraft.getInstance();
        mc.renderHud().forEach(l -> out.add("[hud] " + l));
        if (mc.player instanceof ServerPlayer local) {
            for (ServerBossEvent bar : local.bossEvents()) {
                if (bar.isVisible()) out.add(String.format(Locale.ROOT, "[boss bar] %s %.0f%%", bar.getName().getString(), bar.getProgress() * 100));
            }
        }
    }

    /** What the client registered: entity renderers, particle providers, HUD layers, payload handlers. */
    private void client(List<String> out) {
        Minecraft mc = Minecraft.getInstance();
        List<String> lines = new ArrayList<>();
        mc.entityRenderers().forEach((type, renderer) -> {
            Class<?> kind = renderer.getClass().isAnonymousClass() ? renderer.getClass().getSuperclass() : renderer.getClass();
            lines.add("[renderer] " + type + " -> " + kind.getSimpleName());
        });
        mc.particleEngine.registrations().keySet().forEach(type -> lines.add("[particle provider] " + BuiltInRegistries.PARTICLE_TYPE.getKey(type)));
        lines.sort(null);
        out.addAll(lines);
        mc.gui.layers().forEach(layer -> out.add("[hud layer] " + layer.id()));
        net.neoforged.neoforge.network.registration.NetworkRegistry.clientHandlers().stream().map(String::valueOf).sorted()
                .forEach(id -> out.add("[client payload handler] " + id));
    }

    /** What players received and what the world noted since the last line. */
    private void collect(List<String> out) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) p.drainReceived().forEach(l -> out.add("[" + p.getPlainName() + "] " + l));
        for (ServerLevel level : server.getAllLevels()) level.drain("notes").forEach(l -> out.add("[world] " + l));
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen != shownScreen) {
            shownScreen = screen;
            out.add(screen == null ? "[screen closed]" : "[screen opened] " + screen.getClass().getSimpleName());
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " online");
        return player;
    }

    private Entity entity(String idOrName) {
        if (idOrName.matches("#?\\d+")) {
            int id = Integer.parseInt(idOrName.replace("#", ""));
            for (ServerLevel level : server.getAllLevels()) {
                Entity e = level.getEntity(id);
                if (e != null) return e;
            }
            throw new IllegalArgumentException("no entity #" + id);
        }
        return player(idOrName);
    }

    private static Identifier id(String text) { return Identifier.parse(text); }

    private static Item item(String text) {
        Item item = BuiltInRegistries.ITEM.getValue(id(text));
        if (item == null) throw new IllegalArgumentException("no item " + text);
        return item;
    }

    private static Block block(String text) {
        Block block = BuiltInRegistries.BLOCK.getValue(id(text));
        if (block == null) throw new IllegalArgumentException("no block " + text);
        return block;
    }

    private static BlockPos pos(String[] w, int at) {
        return BlockPos.containing(Double.parseDouble(w[at]), Double.parseDouble(w[at + 1]), Double.parseDouble(w[at + 2]));
    }
}
