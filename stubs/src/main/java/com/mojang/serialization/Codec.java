// Stand-in for Mojang's serialization Codec (the library is not available here): converts a value to/from a plain Java object.
package com.mojang.serialization;

import java.util.Map;
import java.util.function.Function;

public interface Codec<A> {
    Codec<Integer> INT = of(a -> a, o -> ((Number) o).intValue());
    Codec<Float> FLOAT = of(a -> a, o -> ((Number) o).floatValue());

    Object encode(A value);

    A decode(Object encoded);

    static <A> Codec<A> of(Function<A, Object> encoder, Function<Object, A> decoder) {
        return new Codec<>() {
            public Object encode(A value) { return encoder.apply(value); }
            public A decode(Object encoded) { return decoder.apply(encoded); }
        };
    }

    /** A map codec holding this value under one key. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            public Map<String, Object> encode(A value) { return Map.of(name, self.encode(value)); }
            public A decode(Map<String, Object> map) {
                Object o = map.get(name);
                if (o == null) throw new IllegalArgumentException("No key " + name + " in " + map);
                return self.decode(o);
            }
        };
    }
}
