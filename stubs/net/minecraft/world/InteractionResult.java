// Stand-in for Minecraft's InteractionResult: how a use or click ended.
package net.minecraft.world;

/**
 * Fixed constants without consumesAction(), unlike Minecraft's sealed interface of Success, Fail
 * and Pass records.
 */
public final class InteractionResult {
    public static final InteractionResult SUCCESS = new InteractionResult("SUCCESS", true);
    public static final InteractionResult SUCCESS_SERVER = new InteractionResult("SUCCESS_SERVER", true);
    public static final InteractionResult CONSUME = new InteractionResult("CONSUME", true);
    public static final InteractionResult PASS = new InteractionResult("PASS", false);
    public static final InteractionResult FAIL = new InteractionResult("FAIL", false);

    private final String name;
    private final boolean consumes;

    private InteractionResult(String name, boolean consumes) {
        this.name = name;
        this.consumes = consumes;
    }

    @Override
    public String toString() { return name; }
}
