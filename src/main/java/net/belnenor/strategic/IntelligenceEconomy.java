/*
 * Decides how much intelligence a player gets for an upcoming fight, as a tier from 0 to 3. A
 * deterministic roll against threat-based chances gives an innate tier of 0–2. A player whose
 * coalition has a theater in the current dimension then tries to buy tier 3, then tier 2, from
 * that theater's logistics. When both purchases fail, the innate tier is returned.
 */
package net.belnenor.strategic;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.belnenor.threat.ThreatManager;
import net.belnenor.threat.ThreatRamps;
import net.minecraft.server.level.ServerPlayer;

/** Buys pre-fight intelligence from the coalition theater's logistics, falling back to an innate roll. */
public final class IntelligenceEconomy {
    private IntelligenceEconomy() {
    }

    public static int acquireForFight(ServerPlayer player, int unitCount) {
        double threat = ThreatManager.threatLevel(player);
        // The bucket changes every 100 game ticks, so the roll and both transaction ids stay fixed
        // within that window.
        long bucket = player.level().getGameTime() / 100L;
        // floorMod keeps the result non-negative even for negative hash codes, giving a roll in
        // [0, 1).
        double roll = Math.floorMod(
                player.getUUID().hashCode() * 31L + bucket * 13L, 10_000L) / 10_000.0;
        int innate = roll < ThreatRamps.chance(threat, 68.0, 30.0) ? 2
                : roll < ThreatRamps.chance(threat, 30.0, 38.0) ? 1 : 0;

        StrategicData data = StrategicData.get(player.level().getServer());
        CoalitionState coalition = data.coalitionForMember(player.getUUID()).orElse(null);
        if (coalition == null) {
            return innate;
        }
        String dimension = player.level().dimension().identifier().toString();
        TheaterState theater = data.theater(coalition.id(), dimension).orElse(null);
        if (theater == null) {
            return innate;
        }

        // This is a name-based UUID built from player, dimension and bucket, so repeat calls in
        // the same window reuse one transaction. ALREADY_RESERVED and ALREADY_COMMITTED therefore
        // also count as bought.
        UUID transaction = UUID.nameUUIDFromBytes(
                ("warbrain|" + player.getUUID() + "|" + dimension + "|" + bucket)
                        .getBytes(StandardCharsets.UTF_8));
        // The third amount grows with each unit beyond four: 7 units give 7, and four or fewer
        // give 4.
        WarResources advanced = new WarResources(0, 1, 4 + Math.max(0, unitCount - 4), 2);
        LogisticsService.Change bought = LogisticsService.reserve(data, theater.id(),
                transaction, advanced, player.level().getGameTime());
        if (bought.result() == LogisticsPool.Result.RESERVED
                || bought.result() == LogisticsPool.Result.ALREADY_RESERVED
                || bought.result() == LogisticsPool.Result.ALREADY_COMMITTED) {
            LogisticsService.commit(data, theater.id(), transaction);
            return 3;
        }

        // A distinct prefix keeps the basic purchase's transaction separate from the advanced one.
        UUID basicTransaction = UUID.nameUUIDFromBytes(
                ("warbrain-basic|" + player.getUUID() + "|" + dimension + "|" + bucket)
                        .getBytes(StandardCharsets.UTF_8));
        WarResources basic = new WarResources(0, 0, 2, 1);
        bought = LogisticsService.reserve(data, theater.id(), basicTransaction,
                basic, player.level().getGameTime());
        if (bought.result() == LogisticsPool.Result.RESERVED
                || bought.result() == LogisticsPool.Result.ALREADY_RESERVED
                || bought.result() == LogisticsPool.Result.ALREADY_COMMITTED) {
            LogisticsService.commit(data, theater.id(), basicTransaction);
            return 2;
        }
        return innate;
    }
}
