// Stand-in for Minecraft's StreamCodec (the game is not available here): writes/reads a value to/from a buffer.
package net.minecraft.network.codec;

import com.mojang.datafixers.util.Function3;
import java.util.function.Function;

/**
 * Only a three-field composite is offered here, while Minecraft's StreamCodec also has composites
 * of other arities and helpers such as map.
 */
public interface StreamCodec<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            Function3<T1, T2, T3, C> constructor) {
        return new StreamCodec<>() {
            public C decode(B buf) {
                T1 v1 = c1.decode(buf);
                T2 v2 = c2.decode(buf);
                return constructor.apply(v1, v2, c3.decode(buf));
            }

            public void encode(B buf, C value) {
                c1.encode(buf, g1.apply(value));
                c2.encode(buf, g2.apply(value));
                c3.encode(buf, g3.apply(value));
            }
        };
    }
}
