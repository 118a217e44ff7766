package net.belnenor.strategic;

/** Coarse pressure state of a front cell. */
public enum FrontState implements StrategicCodecs.StableId {
    /**
     * The id strings are the StableId form; keep them unchanged when renaming constants.
     */
    UNKNOWN("unknown"), WATCHED("watched"), CONTESTED("contested"),
    OCCUPIED("occupied"), SECURED("secured");

    private final String id;

    FrontState(String id) { this.id = id; }

    @Override
    public String id() { return id; }
}
