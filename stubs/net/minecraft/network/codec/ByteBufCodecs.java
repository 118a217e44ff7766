// Stand-in for Minecraft's ByteBufCodecs: stream codecs for primitives, strings and lists.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override
        public Boolean decode(ByteBuf buffer) {
            return buffer.readBoolean();
        }

        @Override
        public void encode(ByteBuf buffer, Boolean value) {
            buffer.writeBoolean(value);
        }
    };

    public static final StreamCodec<ByteBuf, Long> LONG = new StreamCodec<>() {
        @Override
        public Long decode(ByteBuf buffer) {
            return buffer.readLong();
        }

        @Override
        public void encode(ByteBuf buffer, Long value) {
            buffer.writeLong(value);
        }
    };

    public static final StreamCodec<ByteBuf, Float> FLOAT = new StreamCodec<>() {
        @Override
        public Float decode(ByteBuf buffer) {
            return buffer.readFloat();
        }

        @Override
        public void encode(ByteBuf buffer, Float value) {
            buffer.writeFloat(value);
        }
    };

    /** An int in 7-bit groups, low group first; the high bit of each byte says another follows. */
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override
        public Integer decode(ByteBuf buffer) {
            return readVarInt(buffer);
        }

        @Override
        public void encode(ByteBuf buffer, Integer value) {
            writeVarInt(buffer, value);
        }
    };

    private ByteBufCodecs() {
    }

    /** UTF-8 text of at most {@code maxLength} characters, prefixed by its byte count. */
    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return new StreamCodec<>() {
            @Override
            public String decode(ByteBuf buffer) {
                int bytes = readVarInt(buffer);
                // Length checks throw IllegalStateException here; Minecraft throws Netty's
                // DecoderException when reading and EncoderException when writing.
                if (bytes < 0 || bytes > maxLength * 3 || bytes > buffer.readableBytes()) {
                    throw new IllegalStateException("Bad string length " + bytes + " (max " + maxLength + ")");
                }
                String value = buffer.readCharSequence(bytes, StandardCharsets.UTF_8).toString();
                if (value.length() > maxLength) {
                    throw new IllegalStateException("String too long: " + value.length() + " > " + maxLength);
                }
                return value;
            }

            @Override
            public void encode(ByteBuf buffer, String value) {
                if (value.length() > maxLength) {
                    throw new IllegalStateException("String too long: " + value.length() + " > " + maxLength);
                }
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                writeVarInt(buffer, bytes.length);
                buffer.writeBytes(bytes);
            }
        };
    }

    /** A list of at most {@code maxSize} elements, prefixed by its size. */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return element -> new StreamCodec<>() {
            @Override
            public List<V> decode(B buffer) {
                int size = readVarInt(buffer);
                // A size out of range throws IllegalStateException here, where Minecraft throws
                // DecoderException on reading and EncoderException on writing.
                if (size < 0 || size > maxSize) {
                    throw new IllegalStateException("List size " + size + " out of 0.." + maxSize);
                }
                List<V> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(element.decode(buffer));
                }
                return list;
            }

            @Override
            public void encode(B buffer, List<V> value) {
                if (value.size() > maxSize) {
                    throw new IllegalStateException("List size " + value.size() + " > " + maxSize);
                }
                writeVarInt(buffer, value.size());
                for (V v : value) {
                    element.encode(buffer, v);
                }
            }
        };
    }

    private static int readVarInt(ByteBuf buffer) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buffer.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too long");
    }

    private static void writeVarInt(ByteBuf buffer, int value) {
        while ((value & ~0x7F) != 0) {
            buffer.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
    }
}
