/* Stand-in for Minecraft's RandomSource: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers. */
public interface RandomSource {
    /** A new source seeded from the clock. */
    static RandomSource m_216327_() {
        return new JavaRandomSource(new Random());
    }

    /** A new source with the given seed (same seed, same sequence). */
    static RandomSource m_216335_(long seed) {
        return new JavaRandomSource(new Random(seed));
    }

    void m_188584_(long seed);

    int m_188502_();

    int m_188503_(int bound);

    float m_188501_();

    double m_188500_();

    boolean m_188499_();

    double m_188583_();
}

/** The plain implementation over {@link java.util.Random}. */
final class JavaRandomSource implements RandomSource {
    private final Random random;

    JavaRandomSource(Random random) {
        this.random = random;
    }

    @Override public void m_188584_(long seed) { random.setSeed(seed); }
    @Override public int m_188502_() { return random.nextInt(); }
    @Override public int m_188503_(int bound) { return random.nextInt(bound); }
    @Override public float m_188501_() { return random.nextFloat(); }
    @Override public double m_188500_() { return random.nextDouble(); }
    @Override public boolean m_188499_() { return random.nextBoolean(); }
    @Override public double m_188583_() { return random.nextGaussian(); }
}
