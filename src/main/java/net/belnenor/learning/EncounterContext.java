package net.belnenor.learning;

/**
 * What the encounter looked like at first contact: terrain, light, the
 * target's armor, and how the player was positioned in three dimensions.
 */
public record EncounterContext(Terrain terrain, boolean daylight, boolean armored,
                                Vertical vertical, boolean highlyMobile) {

    public enum Terrain {
        OPEN, CAVE, BASE
    }

    public enum Vertical {
        GROUND, ELEVATED, AIRBORNE, SUBTERRANEAN
    }

    /**
     * Priors and short callers land here, so the context is always GROUND and not mobile.
     */
    public EncounterContext(Terrain terrain, boolean daylight, boolean armored) {
        this(terrain, daylight, armored, Vertical.GROUND, false);
    }

    /**
     * Null terrain becomes OPEN and null vertical becomes GROUND, so key() never meets a null
     * field.
     */
    public EncounterContext {
        if (terrain == null) {
            terrain = Terrain.OPEN;
        }
        if (vertical == null) {
            vertical = Vertical.GROUND;
        }
    }

    /** Persistence key: terrain, light, armor, vertical position and mobility joined by '/'. */
    public String key() {
        return terrain.name() + (daylight ? "/day" : "/night")
                + (armored ? "/armored" : "/soft") + "/" + vertical.name()
                + (highlyMobile ? "/mobile" : "/steady");
    }

    /** Parses the legacy three-part key or the current five-part key. */
    public static EncounterContext parse(String key) {
        // Fewer than three parts throws an index error, and an unknown enum name throws
        // IllegalArgumentException. For example, "CAVE/night/armored" parses as GROUND and steady,
        // so its key() then comes back in five parts.
        String[] p = key.split("/");
        Vertical vertical = p.length > 3 ? Vertical.valueOf(p[3]) : Vertical.GROUND;
        boolean mobile = p.length > 4 && "mobile".equals(p[4]);
        return new EncounterContext(Terrain.valueOf(p[0]), "day".equals(p[1]),
                "armored".equals(p[2]), vertical, mobile);
    }
}
