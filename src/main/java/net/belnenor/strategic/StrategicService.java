/*
 * Checks the references between strategic records before delegating each write to StrategicData,
 * and maps the outcome to a Result. The checks run in a fixed order: schema, then null input, then
 * existence of referenced coalitions or theaters, then the data's own insert. Since the schema is
 * checked first, a false return from the data layer can be reported as CAPACITY_REACHED.
 */
package net.belnenor.strategic;

import java.util.UUID;

/** Validated write use-cases for strategic state. */
public final class StrategicService {
    public enum Result { SUCCESS, NOT_FOUND, NOT_AUTHORIZED, INVALID_RELATION, CAPACITY_REACHED, SCHEMA_TOO_NEW }

    private StrategicService() {
    }

    public static Result declareStronghold(StrategicData data, UUID actor, StrongholdState stronghold) {
        if (!data.isWritableSchema()) return Result.SCHEMA_TOO_NEW;
        if (stronghold == null || actor == null) return Result.INVALID_RELATION;
        CoalitionState coalition = data.coalition(stronghold.coalitionId()).orElse(null);
        if (coalition == null) return Result.NOT_FOUND;
        // Only an actor that the stronghold's coalition lets manage it may declare one.
        if (!coalition.canManage(actor)) return Result.NOT_AUTHORIZED;
        if (!data.putStronghold(stronghold)) return Result.CAPACITY_REACHED;
        // Runs only after the stronghold has been stored, and its boolean result is not checked,
        // so the stronghold stays stored whichever way it goes.
        data.putCoalition(coalition.withPrimaryStronghold(stronghold.id()));
        return Result.SUCCESS;
    }

    public static Result putSite(StrategicData data, StrategicSite site) {
        if (!data.isWritableSchema()) return Result.SCHEMA_TOO_NEW;
        if (site == null) return Result.INVALID_RELATION;
        // Only COALITION sites need an existing coalition; for other allegiances the StrategicSite
        // constructor has already removed any coalition id.
        if (site.allegiance() == StrategicSite.Allegiance.COALITION
                && (site.coalitionId().isEmpty() || data.coalition(site.coalitionId().get()).isEmpty())) {
            return Result.INVALID_RELATION;
        }
        return data.putSite(site) ? Result.SUCCESS : Result.CAPACITY_REACHED;
    }

    public static Result putSettlement(StrategicData data, SettlementState settlement) {
        if (!data.isWritableSchema()) return Result.SCHEMA_TOO_NEW;
        if (settlement == null) return Result.INVALID_RELATION;
        // Reject dangling protector references.
        if (settlement.protectorCoalitionId().isPresent()
                && data.coalition(settlement.protectorCoalitionId().get()).isEmpty()) {
            return Result.INVALID_RELATION;
        }
        return data.putSettlement(settlement) ? Result.SUCCESS : Result.CAPACITY_REACHED;
    }

    public static Result putTheater(StrategicData data, TheaterState theater) {
        if (!data.isWritableSchema()) return Result.SCHEMA_TOO_NEW;
        if (theater == null) return Result.INVALID_RELATION;
        if (data.coalition(theater.coalitionId()).isEmpty()) return Result.INVALID_RELATION;
        return data.putTheater(theater) ? Result.SUCCESS : Result.CAPACITY_REACHED;
    }

    public static Result putOperation(StrategicData data, WarOperation operation) {
        if (!data.isWritableSchema()) return Result.SCHEMA_TOO_NEW;
        if (operation == null) return Result.INVALID_RELATION;
        if (data.coalition(operation.coalitionId()).isEmpty()) return Result.INVALID_RELATION;
        // A theater id is optional, but when one is given it must refer to a stored theater.
        if (operation.theaterId().isPresent() && data.theater(operation.theaterId().get()).isEmpty()) {
            return Result.INVALID_RELATION;
        }
        // A false result here also covers the case where operations are full and none can be
        // evicted.
        return data.putOperation(operation) ? Result.SUCCESS : Result.CAPACITY_REACHED;
    }
}
