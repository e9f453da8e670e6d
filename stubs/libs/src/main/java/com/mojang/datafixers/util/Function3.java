// Stand-in for DataFixerUpper, written from the mod's calls: plain codecs that really encode and decode.
package com.mojang.datafixers.util;

@FunctionalInterface
public interface Function3<T1, T2, T3, R> {
    R apply(T1 t1, T2 t2, T3 t3);
}
