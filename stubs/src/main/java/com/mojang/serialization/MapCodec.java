// Stand-in for Mojang's serialization MapCodec (the library is not available here): converts a value to/from a Map<String,Object>.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import java.util.function.Function;

public interface MapCodec<A> {
    Map<String, Object> encode(A value);

    A decode(Map<String, Object> map);

    default <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }
}
