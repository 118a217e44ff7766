// Stand-in for DataFixerUpper's MapCodec: reads and writes some fields of a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.BiConsumer;
import java.util.function.Function;

public abstract class MapCodec<A> {

    /** Adds the value's fields to the object. */
    public abstract void encode(A value, JsonObject out);

    /** Reads the value from the object's fields; throws a RuntimeException on bad input. */
    public abstract A decode(JsonObject in);

    public static <A> MapCodec<A> of(BiConsumer<A, JsonObject> encoder, Function<JsonObject, A> decoder) {
        return new MapCodec<>() {
            @Override
            public void encode(A value, JsonObject out) { encoder.accept(value, out); }

            @Override
            public A decode(JsonObject in) { return decoder.apply(in); }
        };
    }

    /** The codec of the whole object. */
    public Codec<A> codec() {
        return Codec.of(value -> {
            JsonObject out = new JsonObject();
            encode(value, out);
            return out;
        }, json -> {
            if (!(json instanceof JsonObject object)) throw new JsonParseException("Not an object: " + json);
            return decode(object);
        });
    }

    public <B> MapCodec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return of((value, out) -> encode(from.apply(value), out), in -> to.apply(decode(in)));
    }

    /** This field of the record O, read from an O by the getter. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }
}
