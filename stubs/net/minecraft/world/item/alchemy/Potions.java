// Stand-in for Minecraft's Potions: the vanilla potions the mod tips arrows with.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class Potions {
    public static final Holder<Potion> POISON = create("poison");
    public static final Holder<Potion> SLOWNESS = create("slowness");
    public static final Holder<Potion> WEAKNESS = create("weakness");

    private Potions() {}

    private static Holder<Potion> create(String name) {
        // Direct holders with no registry behind them, where Minecraft registers each potion and
        // hands out registry references.
        return Holder.direct(new Potion(Identifier.withDefaultNamespace(name)));
    }
}
