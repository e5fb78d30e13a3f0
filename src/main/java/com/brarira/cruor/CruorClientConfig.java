/*
 * Builds one client-side Forge config spec in a static initializer and exposes each setting as a
 * public handle, read at runtime through get(). Settings fall into named sections (look,
 * performance, blood, hit, bleeding, wounds, weapons, sounds with a nested pick, screen, compat),
 * opened by push and closed by pop before the spec is built. Nested enums carry the numbers behind
 * the enum settings: droplet factors per quality, per-preset scales and palette colours. volume
 * folds the master switch and master volume into a single sound's volume, and two private helpers
 * build the validated sound-id lists and their numbered defaults.
 */
package com.brarira.cruor;

import com.brarira.cruor.client.decal.StainSprites;

import net.minecraftforge.common.ForgeConfigSpec;

public final class CruorClientConfig {

	/**
	 * Assigned last, by b.build() at the end of the static block, after every handle below has
	 * been defined; Cruor registers it as the CLIENT config.
	 */
	public static final ForgeConfigSpec SPEC;

	// look
	public static final ForgeConfigSpec.EnumValue<StainSprites.Style> STYLE;
	public static final ForgeConfigSpec.BooleanValue SPECULAR;
	public static final ForgeConfigSpec.DoubleValue SHADER_PACK_BRIGHTNESS;
	public static final ForgeConfigSpec.EnumValue<Palette> PALETTE;
	public static final ForgeConfigSpec.ConfigValue<String> CUSTOM_COLOR;
	public static final ForgeConfigSpec.ConfigValue<String> CUSTOM_DRIED;
	/**
	 * Entries may be a plain id or a tag written with a leading #; the validator below strips that
	 * one # before checking.
	 */
	public static final ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> ENTITY_BLACKLIST;

	// performance and blood
	public static final ForgeConfigSpec.EnumValue<Quality> QUALITY;
	public static final ForgeConfigSpec.EnumValue<Preset> PRESET;
	public static final ForgeConfigSpec.DoubleValue AMOUNT;
	public static final ForgeConfigSpec.IntValue MAX_DROPLETS;
	public static final ForgeConfigSpec.IntValue MAX_STAINS;
	public static final ForgeConfigSpec.IntValue STAIN_LIFETIME;
	public static final ForgeConfigSpec.IntValue DRY_TIME;
	public static final ForgeConfigSpec.IntValue RENDER_DISTANCE;
	public static final ForgeConfigSpec.BooleanValue KEEP_STAINS;
	public static final ForgeConfigSpec.BooleanValue RUNS;
	public static final ForgeConfigSpec.BooleanValue DRIPS;
	public static final ForgeConfigSpec.BooleanValue POOLS;
	public static final ForgeConfigSpec.BooleanValue DEATH_POOLS;
	public static final ForgeConfigSpec.BooleanValue SURFACES;
	public static final ForgeConfigSpec.BooleanValue SOAK_THROUGH;
	public static final ForgeConfigSpec.IntValue SOAK_TIME;
	public static final ForgeConfigSpec.BooleanValue FOOTPRINTS;
	public static final ForgeConfigSpec.BooleanValue WATER;
	public static final ForgeConfigSpec.DoubleValue POOL_SIZE;
	public static final ForgeConfigSpec.DoubleValue DEATH_POOL_SIZE;
	public static final ForgeConfigSpec.DoubleValue FOOTPRINT_STEPS;
	public static final ForgeConfigSpec.EnumValue<PrintShape> FOOTPRINT_SHAPE;
	public static final ForgeConfigSpec.IntValue FOOTPRINT_FADE;

	// the hit
	public static final ForgeConfigSpec.BooleanValue SPRAY;
	public static final ForgeConfigSpec.BooleanValue BURST;
	public static final ForgeConfigSpec.BooleanValue MIST;
	public static final ForgeConfigSpec.BooleanValue GOUTS;
	public static final ForgeConfigSpec.BooleanValue STREAM;
	public static final ForgeConfigSpec.DoubleValue SPRAY_SPEED;
	public static final ForgeConfigSpec.DoubleValue DROPLET_SIZE;
	public static final ForgeConfigSpec.DoubleValue DROPLET_BRIGHTNESS;

	// bleeding
	public static final ForgeConfigSpec.BooleanValue BLEEDING;
	public static final ForgeConfigSpec.DoubleValue BLEED_HEALTH;
	public static final ForgeConfigSpec.DoubleValue BLEED_AMOUNT;
	public static final ForgeConfigSpec.DoubleValue BLEED_TIME;

	// wounds
	public static final ForgeConfigSpec.BooleanValue WOUNDS;
	public static final ForgeConfigSpec.BooleanValue ARMOUR_WOUNDS;
	public static final ForgeConfigSpec.DoubleValue WOUND_SIZE;
	public static final ForgeConfigSpec.BooleanValue WOUND_DRIPS;
	public static final ForgeConfigSpec.BooleanValue SPATTER;
	public static final ForgeConfigSpec.IntValue SPATTER_LASTS;

	// weapons
	public static final ForgeConfigSpec.BooleanValue GEAR;
	public static final ForgeConfigSpec.BooleanValue GEAR_DROPPED;
	public static final ForgeConfigSpec.DoubleValue GEAR_COVERAGE;
	public static final ForgeConfigSpec.DoubleValue GEAR_OPACITY;
	public static final ForgeConfigSpec.BooleanValue GEAR_HOTBAR;
	public static final ForgeConfigSpec.BooleanValue GEAR_DRIPS;
	public static final ForgeConfigSpec.IntValue GEAR_LASTS;

	// sounds
	public static final ForgeConfigSpec.BooleanValue SOUNDS;
	public static final ForgeConfigSpec.DoubleValue VOLUME;
	public static final ForgeConfigSpec.DoubleValue HIT_VOLUME;
	public static final ForgeConfigSpec.DoubleValue SPURT_VOLUME;
	public static final ForgeConfigSpec.DoubleValue SPLAT_VOLUME;
	public static final ForgeConfigSpec.DoubleValue DRIP_VOLUME;
	public static final ForgeConfigSpec.DoubleValue STEP_VOLUME;
	public static final ForgeConfigSpec.DoubleValue SIZZLE_VOLUME;
	public static final ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> HIT_SOUNDS;
	public static final ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> SPURT_SOUNDS;
	public static final ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> SPLAT_SOUNDS;
	public static final ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> DRIP_SOUNDS;
	public static final ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> SOFT_DRIP_SOUNDS;
	public static final ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> WATER_DRIP_SOUNDS;
	public static final ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> STEP_SOUNDS;
	public static final ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> SQUELCH_SOUNDS;
	public static final ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> SIZZLE_SOUNDS;

	// screen
	public static final ForgeConfigSpec.BooleanValue VIGNETTE;
	public static final ForgeConfigSpec.DoubleValue VIGNETTE_STRENGTH;

	// compat
	public static final ForgeConfigSpec.BooleanValue GUESS_HITS;
	public static final ForgeConfigSpec.BooleanValue STUMPS;
	public static final ForgeConfigSpec.DoubleValue STUMP_AMOUNT;
	public static final ForgeConfigSpec.DoubleValue STUMP_TIME;
	public static final ForgeConfigSpec.DoubleValue STUMP_SPEED;
	public static final ForgeConfigSpec.BooleanValue STUMP_LIMBS;
	public static final ForgeConfigSpec.BooleanValue FLIES;
	public static final ForgeConfigSpec.IntValue FLY_DELAY;

	static {
		// Entries land in the file in the order of these builder calls, not in field declaration
		// order, so SPECULAR is written after ENTITY_BLACKLIST even though it is declared earlier.
		ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

		b.push("look");

		STYLE = b.comment(
				"PIXEL: stains at vanilla texel density, snapped to the block's pixel grid. SMOOTH: soft, detailed stains at any angle."
		).defineEnum("style", StainSprites.Style.PIXEL);

		PALETTE = b.comment("Recolours red blood. NATURAL keeps it red; CUSTOM uses custom_color and custom_dried.")
				.defineEnum("palette", Palette.NATURAL);

		CUSTOM_COLOR = b.comment("Fresh blood colour for the CUSTOM palette, as #RRGGBB.")
				.define("custom_color", "#2A6FB0");
		CUSTOM_DRIED = b.comment("What CUSTOM blood dries to, as #RRGGBB.")
				.define("custom_dried", "#16324D");

		ENTITY_BLACKLIST = b.comment(
				"Creatures that never bleed or take wounds, by id (\"minecraft:zombie\") or tag (\"#minecraft:raiders\")."
		).defineListAllowEmpty(java.util.List.of("entity_blacklist"),
				() -> java.util.List.of(),
				o -> o instanceof String s
						&& net.minecraft.resources.ResourceLocation.m_135820_(s.trim().replaceFirst("^#", "")) != null);

		SPECULAR = b.comment(
				"Wet blood reflects light: the sky, and a glint of the sun or moon, on fresh pools and splats,",
				"fading as it dries. Under a shader pack, blood's textures get specular maps (LabPBR) for packs that read them."
		).define("specular", false);

		// The minimum of 1.0 means this setting can only brighten, never darken; the default 1.6
		// applies only while a shader pack is on, per its comment.
		SHADER_PACK_BRIGHTNESS = b.comment(
				"Brightens blood in the world (stains, drops, mist) while a shader pack is on. Packs light its",
				"dark red as they would a dark block, which out of the sun leaves it near black. 1 for none."
		).defineInRange("shader_pack_brightness", 1.6, 1.0, 2.5);

		b.pop();

		b.push("performance");

		QUALITY = b.comment("How many droplets each hit throws. LOW suits weak machines and big fights.")
				.defineEnum("quality", Quality.HIGH);

		// Hard limits on counts; the ranges stop a config from asking for fewer than 64 droplets
		// or 256 stains.
		MAX_DROPLETS = b.comment("Droplets in the air at once. The oldest land early once this is reached.")
				.defineInRange("max_droplets", 2048, 64, 16384);

		MAX_STAINS = b.comment("Stains kept in the world at once. The oldest go first once this is reached.")
				.defineInRange("max_stains", 12000, 256, 100000);

		RENDER_DISTANCE = b.comment("Stains and droplets further than this many blocks away aren't drawn.")
				.defineInRange("render_distance", 64, 16, 256);

		b.pop();

		b.push("blood");

		PRESET = b.comment("MILD, REALISTIC or EXTREME: scales spray, bleeding, pools, wounds and footprints together.")
				.defineEnum("preset", Preset.REALISTIC);

		AMOUNT = b.comment("Scales how much blood every hit throws, on top of the preset.")
				.defineInRange("amount", 1.0, 0.0, 10.0);

		// All times in this section are in seconds; the 86400 upper bound allows a stain to last
		// up to a day.
		STAIN_LIFETIME = b.comment("Seconds a stain stays before fading. Water and rain wash it off sooner.")
				.defineInRange("stain_lifetime", 600, 10, 86400);

		DRY_TIME = b.comment("Seconds fresh blood takes to dry dark brown.")
				.defineInRange("dry_time", 180, 5, 3600);

		KEEP_STAINS = b.comment("Stains are saved when you leave a world or server and come back when you return.")
				.define("keep_stains", true);

		RUNS = b.comment("Heavy stains on walls run downwards.").define("runs", true);

		// Keys only need to be unique within their section, so "drips" is reused under blood,
		// wounds and weapons as three separate settings.
		DRIPS = b.comment("Drops gather and drip from wet ceilings and from the bottom edges of runs.")
				.define("drips", true);

		POOLS = b.comment("Blood that keeps dripping onto one spot collects into a spreading pool.")
				.define("pools", true);

		DEATH_POOLS = b.comment("A pool spreads under creatures that die of a bleeding wound.")
				.define("death_pools", false);

		POOL_SIZE = b.comment("Scales how far pools spread.")
				.defineInRange("pool_size", 1.0, 0.1, 4.0);

		DEATH_POOL_SIZE = b.comment("Scales the pool a body leaves, when death_pools is on.")
				.defineInRange("death_pool_size", 1.0, 0.1, 4.0);

		SURFACES = b.comment(
				"Surfaces take blood differently: wool, wood, dirt and sand soak it up, glass and ice make it bead and run, snow turns pink."
		).define("surfaces", true);

		SOAK_THROUGH = b.comment(
				"Blood on wool, planks, logs, hay and other absorbent blocks soaks through to the far side of the block over time, and drips from it if that's a ceiling. Needs surfaces."
		).define("soak_through", true);

		// With the default 20, soaked blood starts showing on the far side after 20 seconds and,
		// per the comment, is fully through at about 40.
		SOAK_TIME = b.comment(
				"Seconds before soaked-in blood starts showing on the far side of the block. It takes about as long again to come all the way through."
		).defineInRange("soak_time", 20, 1, 600);

		FOOTPRINTS = b.comment(
				"Walking through wet blood leaves bloody footprints for a few steps: many from a pool, fewer from a splatter."
		).define("footprints", true);

		FOOTPRINT_STEPS = b.comment("Scales how many steps footprints last.")
				.defineInRange("footprint_steps", 4.0, 0.1, 10.0);

		FOOTPRINT_SHAPE = b.comment(
				"SHOE: shoe prints with sole and heel, paws and hooves. SQUARE: square prints the shape of a player's or mob's blocky leg."
		).defineEnum("footprint_shape", PrintShape.SQUARE);

		// With the default 30 seconds and fading over the last third, a print stays at full
		// strength for 20 seconds and fades out between 20 and 30.
		FOOTPRINT_FADE = b.comment(
				"Seconds footprints last before they've faded away, fading out over the last third. 0 keeps them as long as other stains."
		).defineInRange("footprint_fade", 30, 0, 3600);

		WATER = b.comment("Blood in water spreads into red clouds instead of vanishing, and hisses on lava.")
				.define("water", true);

		b.pop();

		b.push("hit");

		SPRAY = b.comment("Each hit throws a spray of droplets shaped by the wound.").define("spray", true);
		BURST = b.comment("The splash sprite drawn right at the wound for the blink after a hit, on top of the spray.")
				.define("burst", false);
		MIST = b.comment("A puff of fine mist that hangs at the wound.").define("mist", true);
		GOUTS = b.comment("Big hits throw a few heavy gouts that land as large splats.").define("gouts", true);
		STREAM = b.comment("Blood keeps pumping out of the wound for a few ticks after the hit.").define("stream", true);

		SPRAY_SPEED = b.comment("Scales how fast, and so how far, hit spray flies.")
				.defineInRange("spray_speed", 1.0, 0.1, 3.0);

		DROPLET_SIZE = b.comment("Scales the size of droplets a hit throws.")
				.defineInRange("droplet_size", 1.0, 0.25, 3.0);

		DROPLET_BRIGHTNESS = b.comment("Brightness of blood in the air (spray, drips, falling drops) next to blood that has landed.")
				.defineInRange("droplet_brightness", 0.8, 0.3, 1.5);

		b.pop();

		b.push("bleeding");

		BLEEDING = b.comment("Wounded creatures bleed for a while after each hit, leaving a trail of drops as they move.")
				.define("bleeding", true);

		// A fraction of max health: at the default 0.35, a creature with 20 max health keeps
		// bleeding slowly once it drops below 7.
		BLEED_HEALTH = b.comment("Below this fraction of max health creatures keep bleeding slowly. 0 turns it off.")
				.defineInRange("bleed_health", 0.35, 0.0, 1.0);

		BLEED_AMOUNT = b.comment("Scales how much a wound bleeds.")
				.defineInRange("bleed_amount", 1.0, 0.0, 4.0);

		BLEED_TIME = b.comment("Scales how long a wound keeps bleeding.")
				.defineInRange("bleed_time", 1.0, 0.1, 5.0);

		b.pop();

		b.push("wounds");

		WOUNDS = b.comment("Blood on creatures where they were hit.").define("wounds", true);

		// The stored key is "armour", not the field's name, so the file shows wounds.armour.
		ARMOUR_WOUNDS = b.comment("Hits that land on armour mark the armour instead.").define("armour", true);

		WOUND_SIZE = b.comment("Scales the size of wounds.")
				.defineInRange("size", 1.0, 0.25, 3.0);

		WOUND_DRIPS = b.comment("Blood runs down the body from wounds.").define("drips", true);

		SPATTER = b.comment("Blood thrown off a hit sticks to whoever it lands on, skin and armour, the attacker included.")
				.define("spatter", true);

		SPATTER_LASTS = b.comment(
				"Seconds blood that's landed on someone stays before wearing off, once they're unhurt.",
				"Water rinses it at once."
		).defineInRange("spatter_lasts", 120, 5, 86400);

		b.pop();

		b.push("weapons");

		// This section's keys are short ("blood", "dropped", "lasts"), relying on the weapons
		// section for context.
		GEAR = b.comment("Blood on the weapon that made a hit.").define("blood", true);

		GEAR_DROPPED = b.comment("A bloody weapon that's dropped keeps its blood on the ground, and when picked up again.")
				.define("dropped", true);

		GEAR_COVERAGE = b.comment("Scales how much of the weapon each hit covers.")
				.defineInRange("coverage", 1.0, 0.1, 4.0);

		GEAR_OPACITY = b.comment("How opaque blood on weapons is. Lower lets more of the weapon show through it.")
				.defineInRange("opacity", 1.0, 0.0, 1.0);

		GEAR_HOTBAR = b.comment("Bloody weapons show their blood in the hotbar too.").define("hotbar", true);

		GEAR_DRIPS = b.comment("Blood drips off the weapon's tip for a while after a hit.").define("drips", true);

		GEAR_LASTS = b.comment("Seconds weapon blood stays before wearing off. Water rinses it at once.")
				.defineInRange("lasts", 300, 5, 86400);

		b.pop();

		b.push("sounds");

		// This master switch sits at sounds.sounds; when it is off, volume returns 0 for every
		// sound whatever the other knobs say.
		SOUNDS = b.comment("Blood makes sounds at all.").define("sounds", true);

		VOLUME = b.comment("Volume of all blood sounds.")
				.defineInRange("volume", 1.0, 0.0, 2.0);

		// The hit, spurt and step volumes default to 0, so with stock settings those sounds stay
		// silent even though their pick lists are filled.
		HIT_VOLUME = b.comment("Volume of the hit itself.")
				.defineInRange("hit", 0.0, 0.0, 2.0);

		SPURT_VOLUME = b.comment("Volume of blood forced out of deep wounds.")
				.defineInRange("spurt", 0.0, 0.0, 2.0);

		SPLAT_VOLUME = b.comment("Volume of drops landing.")
				.defineInRange("splat", 1.0, 0.0, 2.0);

		DRIP_VOLUME = b.comment("Volume of drips from ceilings, runs and weapons.")
				.defineInRange("drip", 0.5, 0.0, 2.0);

		STEP_VOLUME = b.comment("Volume of stepping in pools and of each bloody footprint.")
				.defineInRange("step", 0.0, 0.0, 2.0);

		SIZZLE_VOLUME = b.comment("Volume of blood hissing on lava.")
				.defineInRange("sizzle", 1.0, 0.0, 2.0);

		// The builder holds this comment until the next push, so it describes the pick section
		// opened on the next line rather than a single value.
		b.comment(
				"Which sounds each thing plays, one picked at random. Any sound id works, from Cruor (cruor:hit_1 to",
				"hit_8, spurt_1 to 5, splat_1 to 6, drip_1 to 4, drip_1_muffled, drip_2_muffled, squelch_1 to 5), vanilla or other mods.",
				"An empty list is silent. In game, /cruor sound <id> plays one and /cruor sounds <thing> a pick."
		);

		// Nested inside sounds, so its lists sit at paths like sounds.pick.hit, apart from the
		// volume key sounds.hit defined above.
		b.push("pick");

		// range("hit", 8) expands to cruor:hit_1 through cruor:hit_8 as the default list.
		HIT_SOUNDS = sounds(b, "hit", "A hit landing.", range("hit", 8));
		SPURT_SOUNDS = sounds(b, "spurt", "Blood forced out of a deep wound.", range("spurt", 5));
		SPLAT_SOUNDS = sounds(b, "splat", "A drop splatting onto something.", range("splat", 6));
		DRIP_SOUNDS = sounds(b, "drip", "A drop falling onto a floor or into a pool.",
				java.util.List.of("cruor:drip_1", "cruor:drip_2"));
		SOFT_DRIP_SOUNDS = sounds(b, "soft_drip", "A drop that only fell a little way, muffled and quieter.",
				java.util.List.of("cruor:drip_1_muffled", "cruor:drip_2_muffled"));
		WATER_DRIP_SOUNDS = sounds(b, "water_drip", "A drop falling into water.",
				java.util.List.of("cruor:drip_3", "cruor:drip_4"));
		STEP_SOUNDS = sounds(b, "step", "Stepping in a pool.",
				java.util.List.of("cruor:drip_1_muffled", "cruor:drip_2_muffled"));
		SQUELCH_SOUNDS = sounds(b, "squelch", "Each step that leaves a bloody footprint, quieter as the blood wears off.",
				range("squelch", 5));
		SIZZLE_SOUNDS = sounds(b, "sizzle", "Blood hissing on lava.",
				java.util.List.of("minecraft:block.lava.extinguish"));

		// Two pops are needed here: this one closes pick and the next closes sounds; an unbalanced
		// push or pop would shift every later section to the wrong path.
		b.pop();

		b.pop();

		b.push("screen");

		VIGNETTE = b.comment("Blood creeps in from the screen edges when you're hurt.").define("vignette", true);

		VIGNETTE_STRENGTH = b.comment("How strong that is.")
				.defineInRange("vignette_strength", 1.0, 0.0, 2.0);

		b.pop();

		b.push("compat");

		GUESS_HITS = b.comment(
				"On servers without Cruor, work out hits from vanilla damage packets so blood still shows."
		).define("guess_hits", true);

		STUMPS = b.comment(
				"With Ragdollified, blood spurts from where a limb came off: in time with the heart on the living,",
				"a last beat or two and an ebbing gush on a body that just died, and a slow ooze from an old corpse."
		).define("stumps", true);

		STUMP_AMOUNT = b.comment("Scales how much blood a stump throws, on the body and on the limb.")
				.defineInRange("stump_amount", 1.0, 0.0, 4.0);

		STUMP_TIME = b.comment("Scales how long a stump keeps bleeding.")
				.defineInRange("stump_time", 1.0, 0.1, 5.0);
		STUMP_SPEED = b.comment("Scales how fast, and so how far, blood sprays out of a stump.")
				.defineInRange("stump_speed", 1.0, 0.1, 3.0);
		STUMP_LIMBS = b.comment("The limb that came off bleeds from its cut end too, not just the body it came off.")
				.define("stump_limbs", true);

		FLIES = b.comment("With Ragdollified, flies gather over bodies that have lain dead a while.")
				.define("flies", true);
		FLY_DELAY = b.comment("Seconds a body lies dead before the flies come; a body that despawns sooner draws them after a third of its time.")
				.defineInRange("fly_delay", 60, 0, 3600);

		b.pop();

		// Building freezes the section layout; defining further values after this would not be
		// part of SPEC.
		SPEC = b.build();
	}

	/**
	 * Holder of static handles only, never instantiated.
	 */
	private CruorClientConfig() {
	}

	/**
	 * The droplet factor is 1.0 at HIGH and shrinks for lower qualities.
	 */
	public enum Quality {
		LOW(0.4f),
		MEDIUM(0.7f),
		HIGH(1.0f);

		/**
		 * At LOW, for example, a hit that would throw 100 droplets at HIGH throws 40.
		 */
		public final float droplets;

		Quality(float droplets) {
			this.droplets = droplets;
		}
	}

	/**
	 * Each constant pairs a fresh colour with the colour it dries to, as packed RGB ints.
	 */
	public enum Palette {
		NATURAL(0, 0),
		GREEN(0x3F8A12, 0x1E3A0C),
		BLUE(0x1F4FA8, 0x12254A),
		PURPLE(0x6A1F8C, 0x2E1240),
		BLACK(0x1E1719, 0x0D0A0B),
		/** Uses custom_color and custom_dried. */
		CUSTOM(0, 0);

		/**
		 * NATURAL and CUSTOM carry 0 in both fields; CUSTOM's colours come from custom_color and
		 * custom_dried, not from here.
		 */
		public final int color;
		public final int dried;

		Palette(int color, int dried) {
			this.color = color;
			this.dried = dried;
		}
	}

	/**
	 * Scales for spray, bleeding, pools, wounds and footprints together.
	 * REALISTIC is 1 everywhere.
	 */
	public enum Preset {
		/**
		 * Arguments are positional in the order spray, bleed, pool, wound, prints; reordering
		 * either them or the constructor's parameters silently swaps the scales.
		 */
		MILD(0.45f, 0.4f, 0.6f, 0.75f, 0.5f),
		REALISTIC(1.0f, 1.0f, 1.0f, 1.0f, 1.0f),
		/**
		 * EXTREME doubles spray and scales bleeding by 2.2, while MILD brings spray down to 0.45
		 * of REALISTIC.
		 */
		EXTREME(2.0f, 2.2f, 1.6f, 1.3f, 1.6f);

		public final float spray;
		public final float bleed;
		public final float pool;
		public final float wound;
		public final float prints;

		Preset(float spray, float bleed, float pool, float wound, float prints) {
			this.spray = spray;
			this.bleed = bleed;
			this.pool = pool;
			this.wound = wound;
			this.prints = prints;
		}
	}

	/** What a footprint looks like: a shoe, paw or hoof, or a square the shape of a blocky leg. */
	public enum PrintShape {
		SHOE, SQUARE
	}

	/**
	 * Shorthand for the current preset, read fresh from the config on every call, so a changed
	 * config takes effect without a restart.
	 */
	public static Preset preset() {
		return PRESET.get();
	}

	/** Volume of one of the sounds, under its own knob and the master one. */
	public static float volume(net.minecraftforge.common.ForgeConfigSpec.DoubleValue sound) {
		// The result is the master volume times the sound's own volume, or 0 when sounds are off;
		// for example, 1.5 times the default drip 0.5 gives 0.75. With both at their 2.0 maximum
		// it reaches 4.
		return SOUNDS.get() ? (float) (VOLUME.get() * sound.get()) : 0;
	}

	/** A list of sound ids, each checked to be a valid resource location. */
	private static net.minecraftforge.common.ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> sounds(
			ForgeConfigSpec.Builder b, String name, String what, java.util.List<String> defaults) {
		// The validator checks the trimmed string, but the check does not rewrite the entry, so
		// surrounding spaces remain in the stored value; an empty list passes, which the pick
		// comment above treats as silence.
		return b.comment(what).defineListAllowEmpty(java.util.List.of(name), () -> defaults,
				o -> o instanceof String s && net.minecraft.resources.ResourceLocation.m_135820_(s.trim()) != null);
	}

	/**
	 * Builds numbered ids in the mod's namespace from 1 up to and including last; a last below 1
	 * yields an empty list.
	 */
	private static java.util.List<String> range(String base, int last) {
		java.util.List<String> ids = new java.util.ArrayList<>();

		for (int i = 1; i <= last; i++) {
			ids.add("cruor:" + base + "_" + i);
		}

		return ids;
	}
}
