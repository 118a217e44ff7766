// Stand-in for Minecraft's SoundType: the sounds a block makes when broken, placed or walked on.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType LANTERN = new SoundType("lantern");
    public static final SoundType WOOL = new SoundType("wool");
    public static final SoundType DEEPSLATE_BRICKS = new SoundType("deepslate_bricks");
    public static final SoundType NETHERITE_BLOCK = new SoundType("netherite_block");

    private final SoundEvent breakSound;
    private final SoundEvent placeSound;
    private final SoundEvent stepSound;

    /**
     * No volume, pitch, hit or fall sound here; Minecraft's constructor takes all of them.
     */
    public SoundType(SoundEvent breakSound, SoundEvent placeSound, SoundEvent stepSound) {
        this.breakSound = breakSound;
        this.placeSound = placeSound;
        this.stepSound = stepSound;
    }

    private SoundType(String material) {
        this(sound(material, "break"), sound(material, "place"), sound(material, "step"));
    }

    private static SoundEvent sound(String material, String action) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + material + "." + action));
    }

    /**
     * Only the break sound can be read here; Minecraft also exposes the others.
     */
    public SoundEvent getBreakSound() { return breakSound; }
}
