/*
 * Maps each place the mod plays a sound to a config list of sound-event ids and picks one of them
 * at random. Each Kind parses its list lazily inside pick, caches the resulting events, and parses
 * again only when the config returns a different list object. The static event helper turns one id
 * into an event and is shared with the sound tester.
 */
package com.brarira.cruor.client;

import com.brarira.cruor.CruorClientConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Cruor's own sounds, chosen by a config list of sound-event ids.
 *
 * For each {@link Kind} a config list of sound ids is kept, and one of them is
 * picked at random. A kind whose list is empty picks nothing.
 */
public final class CruorSounds {

    private CruorSounds() {
    }

    /** The places Cruor plays a sound, each with its list of sound-event ids. */
    public enum Kind {
        HIT(CruorClientConfig.HIT_SOUNDS),
        SPURT(CruorClientConfig.SPURT_SOUNDS),
        SPLAT(CruorClientConfig.SPLAT_SOUNDS),
        DRIP(CruorClientConfig.DRIP_SOUNDS),
        SOFT_DRIP(CruorClientConfig.SOFT_DRIP_SOUNDS),
        WATER_DRIP(CruorClientConfig.WATER_DRIP_SOUNDS),
        STEP(CruorClientConfig.STEP_SOUNDS),
        SQUELCH(CruorClientConfig.SQUELCH_SOUNDS),
        SIZZLE(CruorClientConfig.SIZZLE_SOUNDS);

        private final ForgeConfigSpec.ConfigValue<List<? extends String>> list;
        /**
         * The list instance the cached events were built from; it starts null, so the first pick
         * always parses.
         */
        private List<? extends String> parsedFrom;
        /**
         * Starts empty, so pick returns null until some list yields at least one event.
         */
        private SoundEvent[] events = new SoundEvent[0];

        Kind(ForgeConfigSpec.ConfigValue<List<? extends String>> list) {
            this.list = list;
        }

        /**
         * Picks one sound at random from the config list, or null if none are set.
         *
         * The parsed sounds are cached and parsed again whenever the config hands
         * back a different list.
         */
        public SoundEvent pick(RandomSource random) {
            List<? extends String> ids = list.get();
            // Compared by reference: a new list object from the config triggers a parse, while the
            // same object reuses the cached events.
            if (ids != parsedFrom) {
                List<SoundEvent> parsed = new ArrayList<>();
                for (String id : ids) {
                    // Ids are trimmed first, and an entry for which this yields null is dropped,
                    // so a list made only of such entries leaves the kind with no sounds.
                    ResourceLocation res = ResourceLocation.m_135820_(id.trim());
                    if (res != null) {
                        parsed.add(event(res));
                    }
                }
                events = parsed.toArray(new SoundEvent[0]);
                parsedFrom = ids;
            }
            // Null for an empty result, which the sound tester reports instead of playing.
            return events.length == 0 ? null : events[random.m_188503_(events.length)];
        }

        /** This kind's key in the sound tester: its name in lower case. */
        public String key() {
            // Uses the constant's name, so SOFT_DRIP becomes soft_drip; the tester's suggestions
            // and its lookups both go through this.
            return name().toLowerCase();
        }
    }

    /** Resolves a sound-event registry id to an event. */
    public static SoundEvent event(ResourceLocation id) {
        return SoundEvent.m_262824_(id);
    }
}
