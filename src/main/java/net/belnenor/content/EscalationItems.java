/*
 * Registers fifteen items under "escalation". Nine are block items, one for each EscalationBlocks
 * holder, built through blockItem. Six are standalone items, each with a tooltip translation key,
 * a stack limit and a rarity. Java runs the static fields top to bottom, so the register has to
 * exist before the first blockItem call.
 */
package net.belnenor.content;

import java.util.function.Supplier;

import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class EscalationItems {
    /**
     * This field must stay above every field that uses it; moving it lower leaves it null while
     * blockItem runs during class initialisation, which fails with a NullPointerException.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("escalation");

    public static final DeferredItem<StrategicBlockItem> WAR_TABLE = blockItem("war_table", EscalationBlocks.WAR_TABLE);
    public static final DeferredItem<StrategicBlockItem> WAR_STANDARD = blockItem("war_standard", EscalationBlocks.WAR_STANDARD);
    public static final DeferredItem<StrategicBlockItem> WARNING_BELL = blockItem("warning_bell", EscalationBlocks.WARNING_BELL);
    public static final DeferredItem<StrategicBlockItem> WARD_LANTERN = blockItem("ward_lantern", EscalationBlocks.WARD_LANTERN);
    public static final DeferredItem<StrategicBlockItem> RALLY_BANNER = blockItem("rally_banner", EscalationBlocks.RALLY_BANNER);
    public static final DeferredItem<StrategicBlockItem> DECOY_CACHE = blockItem("decoy_cache", EscalationBlocks.DECOY_CACHE);
    public static final DeferredItem<StrategicBlockItem> REPAIR_SCAFFOLD = blockItem("repair_scaffold", EscalationBlocks.REPAIR_SCAFFOLD);
    public static final DeferredItem<StrategicBlockItem> HORDE_DEPOT = blockItem("horde_depot", EscalationBlocks.HORDE_DEPOT);
    public static final DeferredItem<StrategicBlockItem> SOVEREIGN_ANCHOR = blockItem("sovereign_anchor", EscalationBlocks.SOVEREIGN_ANCHOR);

    /**
     * The tooltip key is passed explicitly to each standalone item, and it must match an entry in
     * the language files to show text.
     */
    public static final DeferredItem<StrategicItem> DOOMSAYERS_EYE = ITEMS.registerItem("doomsayers_eye",
            p -> new StrategicItem(p, "item.escalation.doomsayers_eye.tooltip"),
            p -> p.stacksTo(1).rarity(Rarity.EPIC));

    /**
     * The field manual is the only standalone item with its own class, which adds right-click
     * behaviour on top of StrategicItem.
     */
    public static final DeferredItem<FieldManualItem> FIELD_MANUAL = ITEMS.registerItem("field_manual",
            p -> new FieldManualItem(p, "item.escalation.field_manual.tooltip"),
            p -> p.stacksTo(1).rarity(Rarity.RARE));

    public static final DeferredItem<StrategicItem> INTERCEPTED_CIPHER = ITEMS.registerItem("intercepted_cipher",
            p -> new StrategicItem(p, "item.escalation.intercepted_cipher.tooltip"),
            p -> p.stacksTo(16).rarity(Rarity.UNCOMMON));

    public static final DeferredItem<StrategicItem> FALSE_ORDERS = ITEMS.registerItem("false_orders",
            p -> new StrategicItem(p, "item.escalation.false_orders.tooltip"),
            p -> p.stacksTo(16).rarity(Rarity.RARE));

    public static final DeferredItem<StrategicItem> WAR_SUPPLIES = ITEMS.registerItem("war_supplies",
            p -> new StrategicItem(p, "item.escalation.war_supplies.tooltip"),
            p -> p.stacksTo(64).rarity(Rarity.UNCOMMON));

    /**
     * fireResistant keeps the dropped item from being destroyed by fire or lava.
     */
    public static final DeferredItem<StrategicItem> SOVEREIGN_CORE = ITEMS.registerItem("sovereign_core",
            p -> new StrategicItem(p, "item.escalation.sovereign_core.tooltip"),
            p -> p.stacksTo(1).rarity(Rarity.EPIC).fireResistant());

    private EscalationItems() {}

    /**
     * block.get() runs inside the factory, at item registration rather than class loading, so the
     * block holder only has to be bound by then. The tooltip key uses the "block." prefix, so
     * "war_table" gives block.escalation.war_table.tooltip. useBlockDescriptionPrefix gives the
     * item the block's description id.
     */
    private static DeferredItem<StrategicBlockItem> blockItem(String name, Supplier<? extends StrategicBlock> block) {
        return ITEMS.registerItem(name,
                p -> new StrategicBlockItem(block.get(), p, "block.escalation." + name + ".tooltip"),
                p -> p.useBlockDescriptionPrefix());
    }
}
