// Stand-in for DataFixerUpper's Codec: turns a value into the game's saved form (an NBT
// compound here) and back.
package com.mojang.serialization;

import java.util.function.Function;

public interface Codec<A> {
    /** The value in saved form. */
    Object encode(A value);

    /** The value read back from its saved form. */
    A decode(Object saved);

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public Object encode(S value) {
                return self.encode(from.apply(value));
            }

            @Override
            public S decode(Object saved) {
                return to.apply(self.decode(saved));
            }
        };
    }

    /** A codec whose saved form is the value itself, of the given type. */
    static <A> Codec<A> identity(Class<A> type) {
        return new Codec<>() {
            @Override
            public Object encode(A value) {
                return value;
            }

            @Override
            public A decode(Object saved) {
                return type.cast(saved);
            }
        };
    }
}
