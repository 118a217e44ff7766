// Stand-in for DataFixerUpper's Codec: turns a value into a gson JSON tree and back.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Either;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/** JSON is the one format here; decode throws a RuntimeException (JsonParseException for bad input). */
public interface Codec<A> {

    JsonElement encode(A value);

    A decode(JsonElement json);

    Codec<Boolean> BOOL = of(JsonPrimitive::new, json -> {
        if (!primitive(json).isBoolean()) throw new JsonParseException("Not a boolean: " + json);
        return json.getAsBoolean();
    });
    Codec<Integer> INT = of(JsonPrimitive::new, json -> number(json).intValue());
    Codec<Long> LONG = of(JsonPrimitive::new, json -> number(json).longValue());
    Codec<Double> DOUBLE = of(JsonPrimitive::new, json -> number(json).doubleValue());
    Codec<String> STRING = of(JsonPrimitive::new, json -> {
        if (!primitive(json).isString()) throw new JsonParseException("Not a string: " + json);
        return json.getAsString();
    });

    /** A codec from an encode and a decode function. */
    static <A> Codec<A> of(Function<A, JsonElement> encoder, Function<JsonElement, A> decoder) {
        return new Codec<>() {
            @Override
            public JsonElement encode(A value) { return encoder.apply(value); }

            @Override
            public A decode(JsonElement json) { return decoder.apply(json); }
        };
    }

    /** A JSON object whose keys are the key codec's string form. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return of(map -> {
            JsonObject out = new JsonObject();
            map.forEach((key, value) -> out.add(primitive(keyCodec.encode(key)).getAsString(), valueCodec.encode(value)));
            return out;
        }, json -> {
            if (!json.isJsonObject()) throw new JsonParseException("Not a map: " + json);
            Map<K, V> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                map.put(keyCodec.decode(new JsonPrimitive(entry.getKey())), valueCodec.decode(entry.getValue()));
            }
            return Collections.unmodifiableMap(map);
        });
    }

    /** Decodes with the left codec, or with the right one when the left fails. */
    static <L, R> Codec<Either<L, R>> either(Codec<L> left, Codec<R> right) {
        return of(either -> either.map(left::encode, right::encode), json -> {
            try {
                return Either.left(left.decode(json));
            } catch (RuntimeException leftFailed) {
                return Either.right(right.decode(json));
            }
        });
    }

    default Codec<List<A>> listOf() {
        return of(list -> {
            JsonArray out = new JsonArray();
            for (A value : list) out.add(encode(value));
            return out;
        }, json -> {
            if (!json.isJsonArray()) throw new JsonParseException("Not a list: " + json);
            List<A> list = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray()) list.add(decode(element));
            return Collections.unmodifiableList(list);
        });
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return of(value -> encode(from.apply(value)), json -> to.apply(decode(json)));
    }

    /** A required field of a record. */
    default MapCodec<A> fieldOf(String name) {
        return MapCodec.of((value, out) -> out.add(name, encode(value)), in -> {
            JsonElement json = in.get(name);
            if (json == null) throw new JsonParseException("Missing field: " + name);
            return decode(json);
        });
    }

    /** A field that may be absent: empty when missing, and left out when empty. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.of((value, out) -> value.ifPresent(v -> out.add(name, encode(v))),
                in -> in.has(name) ? Optional.of(decode(in.get(name))) : Optional.empty());
    }

    /** A field that takes the default value when missing. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        // Encoding always writes the field, even when the value equals the default, while
        // DataFixerUpper leaves a value equal to the default out.
        return optionalFieldOf(name).xmap(value -> value.orElse(defaultValue), Optional::of);
    }

    private static JsonPrimitive primitive(JsonElement json) {
        if (json == null || !json.isJsonPrimitive()) throw new JsonParseException("Not a primitive: " + json);
        return json.getAsJsonPrimitive();
    }

    /** Numbers, and their string form (map keys, NaN), read as a number. */
    private static Number number(JsonElement json) {
        JsonPrimitive primitive = primitive(json);
        if (primitive.isBoolean()) throw new JsonParseException("Not a number: " + json);
        try {
            if (primitive.isNumber()) return primitive.getAsNumber();
            try {
                return new BigDecimal(primitive.getAsString());
            } catch (NumberFormatException notDecimal) {
                return Double.valueOf(primitive.getAsString());
            }
        } catch (NumberFormatException e) {
            throw new JsonParseException("Not a number: " + json);
        }
    }
}
