/*
 * Holds four resource amounts as an immutable record whose constructor passes each one to
 * StrategicCodecs.clamp with bounds 0 and 10,000. plus and minus return new instances through that
 * constructor, and the codec reads any absent amount as 0.
 */
package net.belnenor.strategic;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Non-negative strategic resources spent to commission or support wartime efforts. */
public record WarResources(int provisions, int materiel, int intelligence, int command) {
    public static final WarResources ZERO = new WarResources(0, 0, 0, 0);

    public WarResources {
        provisions = StrategicCodecs.clamp(provisions, 0, 10_000);
        materiel = StrategicCodecs.clamp(materiel, 0, 10_000);
        intelligence = StrategicCodecs.clamp(intelligence, 0, 10_000);
        command = StrategicCodecs.clamp(command, 0, 10_000);
    }

    public static Codec<WarResources> codec() { return CodecHolder.CODEC; }

    public boolean contains(WarResources cost) {
        // Compares each resource on its own: every amount here must be at least the matching cost,
        // so a surplus in one resource cannot cover a shortfall in another.
        return provisions >= cost.provisions && materiel >= cost.materiel
                && intelligence >= cost.intelligence && command >= cost.command;
    }

    public WarResources plus(WarResources other) {
        // Sums are built through the constructor, so its clamp applies to them: 9,000 plus 2,000
        // provisions is passed as 11,000 and limited to 10,000.
        return new WarResources(provisions + other.provisions, materiel + other.materiel,
                intelligence + other.intelligence, command + other.command);
    }

    public WarResources minus(WarResources cost) {
        // Checked first so every difference below is non-negative; a shortfall in any single
        // resource throws IllegalArgumentException instead of returning a partial result.
        if (!contains(cost)) throw new IllegalArgumentException("insufficient strategic resources");
        return new WarResources(provisions - cost.provisions, materiel - cost.materiel,
                intelligence - cost.intelligence, command - cost.command);
    }

    public boolean isZero() { return provisions == 0 && materiel == 0 && intelligence == 0 && command == 0; }

    private static final class CodecHolder {
        private static final Codec<WarResources> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("provisions", 0).forGetter(WarResources::provisions),
                Codec.INT.optionalFieldOf("materiel", 0).forGetter(WarResources::materiel),
                Codec.INT.optionalFieldOf("intelligence", 0).forGetter(WarResources::intelligence),
                Codec.INT.optionalFieldOf("command", 0).forGetter(WarResources::command)).apply(i, WarResources::new));
    }
}
