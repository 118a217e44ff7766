/*
 * Lists the dusk events with the pressure each costs, the grace days it sets once fired, and its
 * relative weight in DirectorState.rollDusk.
 */
package net.belnenor.director;

public enum EventType {
    AMBUSH(15.0, 0.25, 8.0),
    PACK_HUNT(30.0, 0.75, 5.0),
    DARKENING(25.0, 1.0, 2.0),
    SIEGE(70.0, 2.0, 1.0);

    public final double cost;
    public final double graceDays;
    public final double weight;

    EventType(double cost, double graceDays, double weight) {
        this.cost = cost;
        this.graceDays = graceDays;
        this.weight = weight;
    }
}
