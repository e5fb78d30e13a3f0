/*
 * Accumulates per-slot timing for client effect code. A caller takes a timestamp from start, runs
 * its work, then passes the slot constant and that timestamp to end, which adds the elapsed time
 * to NANOS, raises MAX if needed and counts the call. The three arrays are static and shared by
 * every caller, indexed by the slot constants, and reset zeroes them all.
 */
package com.brarira.cruor.client.dev;

import java.util.Arrays;

/**
 * Timing counters for the client effects, per slot: total nanoseconds, the
 * longest single call and the call count. Off unless {@code -Dcruor.perftest}
 * is set.
 */
public final class Perf {
    /**
     * Read once at class load; when false, start and end do no timing.
     */
    public static final boolean ON = System.getProperty("cruor.perftest") != null;

    public static final int TICK = 0;
    public static final int TICK_BODIES = 1;
    public static final int TICK_GEAR = 2;
    public static final int TICK_DROPLETS = 3;
    public static final int TICK_SPLATTER = 4;
    public static final int TICK_FOOTPRINTS = 5;
    public static final int TICK_STAINS = 6;
    public static final int RENDER_STAINS = 7;
    public static final int RENDER_PLANTS = 8;
    public static final int RENDER_CLOUDS = 9;
    public static final int RENDER_DROPLETS = 10;
    public static final int WOUND_LAYER = 11;
    public static final int WOUND_PAINT = 12;
    public static final int GEAR_RENDER = 13;
    public static final int GEAR_PAINT = 14;
    public static final int STAIN_REBUILD = 15;
    public static final int DROP_LAND = 16;
    public static final int WOUND_PLACE = 17;

    /**
     * Labels are matched to slots by position, so each constant must equal its label's index, e.g.
     * WOUND_PAINT 12 labels "  wound repaint".
     */
    public static final String[] NAMES = {
            "tick (all)", "  tick bodies", "  tick gear", "  tick droplets",
            "  tick splatter", "  tick footprints", "  tick stains", "render stains",
            "render plants", "render clouds", "render droplets",
            "wound layer", "  wound repaint", "gear render", "  gear repaint",
            "  stain rebuild", "  drops landing", "  wound placing"};
    /**
     * Array sizes follow NAMES, so a new slot needs a label here as well as a constant.
     */
    public static final long[] NANOS = new long[NAMES.length];
    public static final long[] MAX = new long[NAMES.length];
    public static final int[] CALLS = new int[NAMES.length];

    private Perf() {
    }

    public static long start() {
        // Returns 0 when disabled; end ignores the value in that case.
        return ON ? System.nanoTime() : 0L;
    }

    public static void end(int slot, long started) {
        if (!ON) return;
        // Started at 1000 ns and ended at 4500 ns gives 3500 ns, added to the slot's total and
        // compared against its MAX.
        long spent = System.nanoTime() - started;
        NANOS[slot] += spent;
        CALLS[slot]++;
        if (spent > MAX[slot]) MAX[slot] = spent;
    }

    /**
     * Clears every counter whether or not timing is on.
     */
    public static void reset() {
        Arrays.fill(NANOS, 0L);
        Arrays.fill(MAX, 0L);
        Arrays.fill(CALLS, 0);
    }
}
