/*
 * Applies LogisticsPool operations to a theater held in StrategicData. Each call looks the theater
 * up, asks its pool for a Transition or a new pool, and writes the updated theater back with
 * putTheater. It then reports the result together with whichever theater state is now current.
 */
package net.belnenor.strategic;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class LogisticsService {
    public record Change(LogisticsPool.Result result, Optional<TheaterState> theater, boolean changed) {}

    private LogisticsService() {}

    public static Change reserve(MinecraftServer server, UUID theaterId, UUID transactionId,
                                 WarResources cost, long now) {
        return reserve(StrategicData.get(server), theaterId, transactionId, cost, now);
    }

    public static Change reserve(StrategicData data, UUID theaterId, UUID transactionId,
                                 WarResources cost, long now) {
        TheaterState theater = data.theater(theaterId).orElse(null);
        // A missing theater is reported as UNKNOWN_TRANSACTION with no theater, the same code used
        // for a missing ledger entry.
        if (theater == null) return new Change(LogisticsPool.Result.UNKNOWN_TRANSACTION, Optional.empty(), false);
        LogisticsPool.Transition transition = theater.logistics().reserve(transactionId, cost, now);
        return apply(data, theater, transition);
    }

    public static Change commit(StrategicData data, UUID theaterId, UUID transactionId) {
        TheaterState theater = data.theater(theaterId).orElse(null);
        if (theater == null) return new Change(LogisticsPool.Result.UNKNOWN_TRANSACTION, Optional.empty(), false);
        return apply(data, theater, theater.logistics().commit(transactionId));
    }

    public static Change refund(StrategicData data, UUID theaterId, UUID transactionId) {
        TheaterState theater = data.theater(theaterId).orElse(null);
        if (theater == null) return new Change(LogisticsPool.Result.UNKNOWN_TRANSACTION, Optional.empty(), false);
        return apply(data, theater, theater.logistics().refund(transactionId));
    }

    public static Optional<TheaterState> credit(StrategicData data, UUID theaterId, WarResources amount) {
        TheaterState theater = data.theater(theaterId).orElse(null);
        // Crediting is refused when the theater is missing or the data's schema is not writable.
        // An empty result can also mean that putTheater declined the write.
        if (theater == null || !data.isWritableSchema()) return Optional.empty();
        TheaterState updated = theater.withLogistics(theater.logistics().credit(amount));
        return data.putTheater(updated) ? Optional.of(updated) : Optional.empty();
    }

    private static Change apply(StrategicData data, TheaterState theater, LogisticsPool.Transition transition) {
        // Unchanged transitions skip the write. When putTheater returns false, the caller gets the
        // old theater and changed false, but result still carries the pool's outcome, such as
        // RESERVED.
        if (!transition.changed()) return new Change(transition.result(), Optional.of(theater), false);
        TheaterState updated = theater.withLogistics(transition.pool());
        boolean stored = data.putTheater(updated);
        return new Change(transition.result(), Optional.of(stored ? updated : theater), stored);
    }
}
