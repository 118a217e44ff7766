/*
 * Scores a player's coalition strength from StrategicData, once across all dimensions and once for
 * the player's current dimension; a player in no coalition gets NONE. Active strongholds and
 * coalition-aligned active sites of the coalition are counted overall and locally, then combined
 * with member count and theater logistics. Each part is squashed by saturating, weighted, and the
 * sum is clamped to 0..1.
 */
package net.belnenor.threat;

import net.belnenor.strategic.CoalitionState;
import net.belnenor.strategic.StrategicData;
import net.belnenor.strategic.StrategicSite;
import net.belnenor.strategic.TheaterState;
import net.belnenor.strategic.WarResources;
import net.minecraft.server.level.ServerPlayer;

public final class StrategicPower {
    public record Assessment(double global, double theater) {
        public static final Assessment NONE = new Assessment(0.0, 0.0);
    }

    private StrategicPower() {}

    public static Assessment evaluate(ServerPlayer player) {
        StrategicData data = StrategicData.get(player.level().getServer());
        CoalitionState coalition = data.coalitionForMember(player.getUUID()).orElse(null);
        if (coalition == null) return Assessment.NONE;
        String dimension = player.level().dimension().identifier().toString();
        long strongholds = data.strongholdSnapshot().values().stream()
                .filter(value -> value.active() && value.coalitionId().equals(coalition.id()))
                .count();
        long localStrongholds = data.strongholdSnapshot().values().stream()
                .filter(value -> value.active() && value.coalitionId().equals(coalition.id())
                        && value.anchor().dimension().equals(dimension))
                .count();
        long sites = data.siteSnapshot().values().stream()
                .filter(value -> value.active() && value.allegiance() == StrategicSite.Allegiance.COALITION
                        && value.coalitionId().filter(coalition.id()::equals).isPresent())
                .count();
        long localSites = data.siteSnapshot().values().stream()
                .filter(value -> value.active() && value.allegiance() == StrategicSite.Allegiance.COALITION
                        && value.coalitionId().filter(coalition.id()::equals).isPresent()
                        && value.position().dimension().equals(dimension))
                .count();
        TheaterState theater = data.theater(coalition.id(), dimension).orElse(null);
        double logistics = theater == null ? 0.0 : logisticsPower(theater);
        // Counts the members besides the player: a solo player gets 0, and four members give 3 / 6
        // = 0.5.
        double memberPower = saturating(coalition.members().size() - 1, 3.0);
        // Weights add up to 1.0; for example, two strongholds alone give 0.5 * 0.35 = 0.175.
        double global = clamp01(saturating(strongholds, 2.0) * 0.35
                + saturating(sites, 8.0) * 0.30 + memberPower * 0.20 + logistics * 0.15);
        // The local weights also add up to 1.0, with 0.10 given only when the theater exists and
        // is discovered.
        double local = clamp01(saturating(localStrongholds, 1.0) * 0.35
                + saturating(localSites, 4.0) * 0.30 + logistics * 0.25
                + (theater != null && theater.discovered() ? 0.10 : 0.0));
        return new Assessment(global, local);
    }

    private static double logisticsPower(TheaterState theater) {
        WarResources resources = theater.logistics().available();
        // The resource weights add up to 1.0, and a weighted total of 120 gives 0.5.
        double weighted = resources.provisions() * 0.20 + resources.materiel() * 0.30
                + resources.intelligence() * 0.30 + resources.command() * 0.20;
        return saturating(weighted, 120.0);
    }

    private static double saturating(double value, double halfLife) {
        // Rises from 0 toward 1 and reaches exactly 0.5 when value equals halfLife; zero or
        // negative input gives 0.
        return value <= 0 ? 0 : value / (value + halfLife);
    }
    private static double clamp01(double value) { return Math.max(0, Math.min(1, value)); }
}
