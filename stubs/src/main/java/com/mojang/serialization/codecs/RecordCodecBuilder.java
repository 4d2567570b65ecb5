// Stand-in for Mojang's RecordCodecBuilder (the library is not available here): builds a record MapCodec from field codecs and getters.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function3;
import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> field;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
        this.field = field;
        this.getter = getter;
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, MapCodec<O>> builder) {
        return builder.apply(new Instance<>());
    }

    public static final class Instance<O> {
        /**
         * Only a three-field group exists in this stub, while the real Instance has group
         * overloads for one up to sixteen fields.
         */
        public <F1, F2, F3> P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3) {
            return new P3<>(f1, f2, f3);
        }
    }

    public record P3<O, F1, F2, F3>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) {
        public MapCodec<O> apply(Instance<O> instance, Function3<F1, F2, F3, O> constructor) {
            return new MapCodec<>() {
                public Map<String, Object> encode(O value) {
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.putAll(f1.field.encode(f1.getter.apply(value)));
                    map.putAll(f2.field.encode(f2.getter.apply(value)));
                    map.putAll(f3.field.encode(f3.getter.apply(value)));
                    return map;
                }

                public O decode(Map<String, Object> map) {
                    return constructor.apply(f1.field.decode(map), f2.field.decode(map), f3.field.decode(map));
                }
            };
        }
    }
}
