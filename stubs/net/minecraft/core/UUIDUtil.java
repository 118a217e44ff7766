// Stand-in for Minecraft's UUIDUtil: codecs for UUIDs.
package net.minecraft.core;

import com.google.gson.JsonParseException;
import com.mojang.serialization.Codec;

import java.util.UUID;

public class UUIDUtil {
    /** A UUID as its string form, "8-4-4-4-12" hex digits. */
    public static final Codec<UUID> STRING_CODEC = Codec.STRING.xmap(UUIDUtil::parse, UUID::toString);
    /** Here also the string form (not an int array). */
    public static final Codec<UUID> CODEC = STRING_CODEC;

    private static UUID parse(String text) {
        try {
            // A bad string throws here; Minecraft's codec returns an error result instead.
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            throw new JsonParseException("Not a UUID: " + text);
        }
    }
}
