/* Stand-in for Minecraft's Util: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Miscellaneous helpers. */
public final class Util {
    private Util() {
    }

    /** A function that computes each input's result once and answers later calls from its cache. */
    public static <T, R> Function<T, R> m_143827_(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return new Function<>() {
            @Override
            public R apply(T input) {
                R value = cache.get(input);
                if (value == null) {
                    value = function.apply(input);
                    R raced = cache.putIfAbsent(input, value);
                    if (raced != null) value = raced;
                }
                return value;
            }

            @Override
            public String toString() {
                return "memoize/1[function=" + function + ", size=" + cache.size() + "]";
            }
        };
    }
}
