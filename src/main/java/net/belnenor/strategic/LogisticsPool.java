/*
 * Holds a theater's spendable resources and an immutable ledger of reservations keyed by
 * transaction UUID. reserve moves a cost out of available into a RESERVED entry. commit marks that
 * entry COMMITTED and leaves available as is, while refund marks it REFUNDED and adds the cost
 * back. Each returns a Transition carrying either a new pool or this one unchanged. Every
 * construction, decoding included, passes the ledger through sanitize, which caps it at
 * MAX_TRANSACTIONS.
 */
package net.belnenor.strategic;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

public record LogisticsPool(WarResources available, Map<UUID, Transaction> transactions) {
    public static final int MAX_TRANSACTIONS = 512;
    public static final LogisticsPool EMPTY = new LogisticsPool(WarResources.ZERO, Map.of());

    public enum TransactionState implements StrategicCodecs.StableId {
        RESERVED("reserved"),
        COMMITTED("committed"),
        REFUNDED("refunded");

        /**
         * Unknown stored ids decode as RESERVED instead of failing.
         */
        private static final Codec<TransactionState> CODEC = StrategicCodecs.stableEnum(RESERVED, values());

        private final String id;

        TransactionState(String id) {
            this.id = id;
        }

        static Codec<TransactionState> codec() {
            return CODEC;
        }

        @Override
        public String id() {
            return id;
        }
    }

    /**
     * Only RESERVED, COMMITTED and REFUNDED are returned with a new pool; every other code leaves
     * the pool unchanged.
     */
    public enum Result {
        RESERVED,
        ALREADY_RESERVED,
        COMMITTED,
        ALREADY_COMMITTED,
        REFUNDED,
        ALREADY_REFUNDED,
        INSUFFICIENT,
        UNKNOWN_TRANSACTION,
        CONFLICT,
        LEDGER_FULL
    }

    /**
     * createdAt is the now given to reserve and is kept through commit and refund, so eviction
     * order follows when a reservation was made, not when it was settled.
     */
    public record Transaction(WarResources cost, TransactionState state, long createdAt) {
        /**
         * Stored fields are optional: a missing cost reads as zero, a missing state as RESERVED
         * and a missing timestamp as 0. The constructor applies the same defaults to nulls and
         * raises negative timestamps to 0.
         */
        private static final Codec<Transaction> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                WarResources.codec().optionalFieldOf("cost", WarResources.ZERO).forGetter(Transaction::cost),
                TransactionState.CODEC.optionalFieldOf("state", TransactionState.RESERVED).forGetter(Transaction::state),
                Codec.LONG.optionalFieldOf("created_at", 0L).forGetter(Transaction::createdAt)
        ).apply(instance, Transaction::new));

        public Transaction {
            if (cost == null) cost = WarResources.ZERO;
            if (state == null) state = TransactionState.RESERVED;
            createdAt = StrategicCodecs.nonNegative(createdAt);
        }

        static Codec<Transaction> codec() {
            return CODEC;
        }
    }

    /**
     * When changed is false, pool is the original instance and does not need to be stored.
     */
    public record Transition(LogisticsPool pool, Result result, boolean changed) {}

    private static final Codec<LogisticsPool> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            WarResources.codec().optionalFieldOf("available", WarResources.ZERO).forGetter(LogisticsPool::available),
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Transaction.CODEC)
                    .optionalFieldOf("transactions", Map.of())
                    .forGetter(LogisticsPool::transactions)
    ).apply(instance, LogisticsPool::new));

    public LogisticsPool {
        if (available == null) available = WarResources.ZERO;
        transactions = sanitize(transactions);
    }

    public static Codec<LogisticsPool> codec() {
        return CODEC;
    }

    /**
     * A null or zero amount returns this instance; otherwise only available grows.
     */
    public LogisticsPool credit(WarResources amount) {
        if (amount == null || amount.isZero()) return this;
        return new LogisticsPool(available.plus(amount), transactions);
    }

    /**
     * A repeated call with the same id and cost is idempotent and reports the entry's current
     * state without any change. The same id with another cost, or a null id, gives CONFLICT.
     */
    public Transition reserve(UUID transactionId, WarResources cost, long now) {
        if (transactionId == null) return new Transition(this, Result.CONFLICT, false);
        WarResources safeCost = cost == null ? WarResources.ZERO : cost;
        Transaction existing = transactions.get(transactionId);
        if (existing != null) {
            if (!existing.cost().equals(safeCost)) return new Transition(this, Result.CONFLICT, false);
            Result result = switch (existing.state()) {
                case RESERVED -> Result.ALREADY_RESERVED;
                case COMMITTED -> Result.ALREADY_COMMITTED;
                case REFUNDED -> Result.ALREADY_REFUNDED;
            };
            return new Transition(this, result, false);
        }

        // Room is checked before funds, so a ledger full of open reservations reports LEDGER_FULL
        // even when funds are also short. Any eviction happens only in this copy and is discarded
        // when INSUFFICIENT is returned.
        LinkedHashMap<UUID, Transaction> next = mutableWithRoom();
        if (next == null) return new Transition(this, Result.LEDGER_FULL, false);
        if (!available.contains(safeCost)) return new Transition(this, Result.INSUFFICIENT, false);
        next.put(transactionId, new Transaction(safeCost, TransactionState.RESERVED, now));
        return new Transition(new LogisticsPool(available.minus(safeCost), next), Result.RESERVED, true);
    }

    /**
     * Only a RESERVED entry commits. Its cost already left available at reserve time, so available
     * stays the same here. A refunded entry cannot be committed.
     */
    public Transition commit(UUID transactionId) {
        Transaction existing = transactions.get(transactionId);
        if (existing == null) return new Transition(this, Result.UNKNOWN_TRANSACTION, false);
        if (existing.state() == TransactionState.COMMITTED) return new Transition(this, Result.ALREADY_COMMITTED, false);
        if (existing.state() == TransactionState.REFUNDED) return new Transition(this, Result.CONFLICT, false);

        LinkedHashMap<UUID, Transaction> next = new LinkedHashMap<>(transactions);
        next.put(transactionId, new Transaction(existing.cost(), TransactionState.COMMITTED, existing.createdAt()));
        return new Transition(new LogisticsPool(available, next), Result.COMMITTED, true);
    }

    /**
     * Only a RESERVED entry is refunded, with its recorded cost returned to available. A committed
     * entry gives CONFLICT, so a cost is never both spent and returned.
     */
    public Transition refund(UUID transactionId) {
        Transaction existing = transactions.get(transactionId);
        if (existing == null) return new Transition(this, Result.UNKNOWN_TRANSACTION, false);
        if (existing.state() == TransactionState.REFUNDED) return new Transition(this, Result.ALREADY_REFUNDED, false);
        if (existing.state() == TransactionState.COMMITTED) return new Transition(this, Result.CONFLICT, false);

        LinkedHashMap<UUID, Transaction> next = new LinkedHashMap<>(transactions);
        next.put(transactionId, new Transaction(existing.cost(), TransactionState.REFUNDED, existing.createdAt()));
        return new Transition(new LogisticsPool(available.plus(existing.cost()), next), Result.REFUNDED, true);
    }

    /**
     * Returns a ledger copy with room for one more entry, or null when the ledger is full and all
     * entries are still RESERVED. Open reservations are never evicted; the terminal entry with the
     * smallest createdAt is removed instead. For example, of committed entries dated 40 and 75,
     * the one dated 40 goes.
     */
    private LinkedHashMap<UUID, Transaction> mutableWithRoom() {
        LinkedHashMap<UUID, Transaction> next = new LinkedHashMap<>(transactions);
        if (next.size() < MAX_TRANSACTIONS) return next;
        UUID oldestTerminal = next.entrySet().stream()
                .filter(entry -> entry.getValue().state() != TransactionState.RESERVED)
                .min(Comparator.comparingLong(entry -> entry.getValue().createdAt()))
                .map(Map.Entry::getKey)
                .orElse(null);
        if (oldestTerminal == null) return null;
        next.remove(oldestTerminal);
        return next;
    }

    /**
     * Drops null keys and values, then keeps at most MAX_TRANSACTIONS entries: RESERVED ones
     * first, then the newest terminal ones, with the key string breaking ties. Of 600 entries with
     * 300 RESERVED, all 300 stay plus the 212 newest terminal ones. The sort only picks survivors,
     * since Map.copyOf does not keep order.
     */
    private static Map<UUID, Transaction> sanitize(Map<UUID, Transaction> source) {
        if (source == null || source.isEmpty()) return Map.of();
        List<Map.Entry<UUID, Transaction>> entries = new ArrayList<>(source.entrySet());
        entries.removeIf(entry -> entry.getKey() == null || entry.getValue() == null);
        entries.sort(Comparator
                .<Map.Entry<UUID, Transaction>>comparingInt(entry ->
                        entry.getValue().state() == TransactionState.RESERVED ? 0 : 1)
                .thenComparingLong(entry -> -entry.getValue().createdAt())
                .thenComparing(entry -> entry.getKey().toString()));
        LinkedHashMap<UUID, Transaction> out = new LinkedHashMap<>();
        for (Map.Entry<UUID, Transaction> entry : entries) {
            out.put(entry.getKey(), entry.getValue());
            if (out.size() >= MAX_TRANSACTIONS) break;
        }
        return Map.copyOf(out);
    }
}
