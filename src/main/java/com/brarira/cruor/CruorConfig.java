/*
 * Builds the server's Forge config spec once, in a static initializer, and exposes each value as a
 * live handle that other code reads when it needs the setting. All three settings sit under one
 * "server" section.
 */
package com.brarira.cruor;

import net.minecraftforge.common.ForgeConfigSpec;

/** Server-side config. */
public final class CruorConfig {
    private CruorConfig() {
    }

    public static final ForgeConfigSpec SPEC;

    /** Whether hits are reported at all. When off, clients fall back to vanilla packets and guess.*/
    public static final ForgeConfigSpec.BooleanValue SEND_HITS;

    /** Hits landing for less health than this do not bleed. */
    public static final ForgeConfigSpec.DoubleValue MIN_DAMAGE;

    /** Only clients within this many blocks of a hit are told about it. */
    public static final ForgeConfigSpec.IntValue SEND_RANGE;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // push and pop must pair, so that every key defined between them is stored under "server".
        b.push("server");
        SEND_HITS = b.comment("Send exact hit points to clients that have Cruor. "
                + "Off, clients guess hits from vanilla packets instead.")
                .define("send_hits", true);
        MIN_DAMAGE = b.comment("Hits that take less health than this don't bleed.")
                .defineInRange("min_damage", 0.5, 0.0, 100.0);
        SEND_RANGE = b.comment("Players further than this many blocks from a hit aren't told about it.")
                .defineInRange("send_range", 64, 8, 256);
        b.pop();

        // This runs last, so the spec covers all three values defined above.
        SPEC = b.build();
    }
}
