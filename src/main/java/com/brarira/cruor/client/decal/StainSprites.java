/*
 * Loads one sprite index per art style from JSON when resources reload and keeps a Set of sprite
 * lookups for each style. It can also build a derived greyscale atlas with baked fill levels. The
 * reload override reads each style's index, and load turns the JSON rectangles into Sprite records
 * sorted by size. current then picks the Set for the configured style. flat must have succeeded
 * before flatLevel can return rectangles, because it fills the levels map and the flat atlas size;
 * flatU, flatV and band then map source UVs into that atlas.
 */
package com.brarira.cruor.client.decal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brarira.cruor.Cruor;
import com.brarira.cruor.CruorClientConfig;

import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.RandomSource;

/**
 * Stain sprite atlases, one per art style, indexed from a JSON file next to each atlas.
 */
public final class StainSprites implements ResourceManagerReloadListener {
	/**
	 * Single shared instance: its sets map is rebuilt by the reload override and read by current.
	 */
	public static final StainSprites INSTANCE = new StainSprites();

	public enum Style {
		PIXEL("pixel"),
		SMOOTH("smooth");

		/** Atlas / index file name. */
		final String file;

		Style(String file) {
			this.file = file;
		}
	}

	/**
	 * {@code size} and {@code length} are measured in atlas texels; {@code ax}/{@code ay} is the anchor
	 * point inside the sprite and {@code frames} the number of frames it holds.
	 */
	public record Sprite(float u0, float v0, float du, float dv, int w, int h, float size, float length, float ax,
			float ay, int frames) {}


	/** The sprites and UVs of one art style. */
	public static final class Set {
		public final Style style;
		public final ResourceLocation texture;
		public final boolean pixel;
		public final int width;
		public final int height;
		/** Scales a fill-order difference into texels inward from the stain's edge. */
		public final float spread;

		private final Map<String, Sprite[]> families;
		/**
		 * Reverse of families, filled by the constructor, so a sprite maps back to its
		 * "family:index" key in constant time.
		 */
		private final Map<Sprite, String> keys = new HashMap<>();

		// texture built by flat()
		private ResourceLocation flat;

		/** Fill levels baked per spreading sprite. */
		public static final int LEVELS = 32;
		private static final int FLAT_MIN_WIDTH = 1024;

		Set(Style style, ResourceLocation texture, boolean pixel, int width, int height, float spread, Map<String, Sprite[]> families) {
			this.style = style;
			this.texture = texture;
			this.pixel = pixel;
			this.width = width;
			this.height = height;
			this.spread = spread;
			this.families = families;
			for (Map.Entry<String, Sprite[]> family : families.entrySet())
				for (int i = 0; i < family.getValue().length; i++)
					keys.put(family.getValue()[i], family.getKey() + ":" + i);
		}

		/** Size of the flat atlas and the scale from source atlas UVs to flat atlas UVs. */
		private float flatScaleU = 1F, flatScaleV = 1F;
		private int flatWidth, flatHeight;

		/** Sprite -> x/y of each fill level's copy in the flat atlas. */
		private final Map<Sprite, int[]> levels = new HashMap<>();

		public static final int BANDS = 3;

		/**
		 * Builds (once) a greyscale atlas holding the source atlas plus every fill level of the pool and
		 * run sprites, repeated in {@link #BANDS} bands, and registers it with a specular map. Falls back
		 * to the source texture if it can't be built.
		 */
		public ResourceLocation flat() {
			// Cached per Set; a reload creates new Sets, so each new Set builds its atlas again.
			if (flat != null) return flat;
			// Because flat is no longer null, a failed build is not retried, and every later call
			// returns the source texture.
			flat = texture; // set first: on failure the source atlas is used.
			net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
			try (java.io.InputStream in = mc.m_91098_().m_215595_(texture);
					com.mojang.blaze3d.platform.NativeImage atlas = com.mojang.blaze3d.platform.NativeImage.m_85058_(in)) {
				int w = atlas.m_84982_();
				int h = atlas.m_85084_();
				// One copy per fill level of every spreading sprite, packed in rows below the source image.
				List<Sprite> spreading = new java.util.ArrayList<>();
				spreading.addAll(List.of(family("pool")));
				spreading.addAll(List.of(family("run")));

				// Copies start one texel below the source image. Each copy is followed by a
				// one-texel gap, which keeps neighbouring copies apart. For example, with
				// 40-texel-wide sprites and outW 1024, copy k sits at x = 41k, so 25 copies fit in
				// a row before it wraps.
				int outW = Math.max(w, FLAT_MIN_WIDTH);
				int x = 0, y = h + 1, row = 0;
				levels.clear();
				for (Sprite sprite : spreading) {
					int[] at = new int[LEVELS * 2];
					for (int k = 0; k < LEVELS; k++) {
						// Wrapping moves down by the tallest sprite in the finished row plus a
						// one-texel gap.
						if (x + sprite.w() > outW) { x = 0; y += row + 1; row = 0; }
						at[k * 2] = x;
						at[k * 2 + 1] = y;
						x += sprite.w() + 1;
						row = Math.max(row, sprite.h());
					}
					levels.put(sprite, at);
				}
				// Height of one band; the image holds BANDS of these stacked.
				int outH = y + row + 1;

				// All bands live in one image, stacked vertically.
				com.mojang.blaze3d.platform.NativeImage grey =
						new com.mojang.blaze3d.platform.NativeImage(outW, outH * BANDS, true);
				for (int ty = 0; ty < h; ty++) {
					for (int tx = 0; tx < w; tx++) {
						int px = atlas.m_84985_(tx, ty);
						// Only the low byte is kept, scaled by 1.6 and clamped by grey, and
						// written to all three colour bytes; the alpha byte is copied unchanged.
						grey.m_84988_(tx, ty, grey((px & 0xFF000000), (px & 0xFF) * 1.6F));
					}
				}
				for (Sprite sprite : spreading) {
					int[] at = levels.get(sprite);
					// Copy k holds fill level (k+1)/32, so the first copy is 1/32 filled and the
					// last is fully filled; an empty level has no copy.
					for (int k = 0; k < LEVELS; k++)
						cut(atlas, grey, sprite, (k + 1) / (float) LEVELS, at[k * 2], at[k * 2 + 1]);
				}

				// Copy the first band into the others.
				for (int band = 1; band < BANDS; band++)
					for (int ty = 0; ty < outH; ty++)
						for (int tx = 0; tx < outW; tx++)
							grey.m_84988_(tx, band * outH + ty, grey.m_84985_(tx, ty));

				// Specular strength depends on the band; transparent texels get none.
				final int bandHeight = outH;
				ResourceLocation id = new ResourceLocation(texture.m_135827_(),
						texture.m_135815_().replace(".png", "_flat.png"));
				mc.m_91097_().m_118495_(id,
						new com.brarira.cruor.client.SpecularMaps.Texture(grey, (albedo, specular) -> {
							for (int ty = 0; ty < albedo.m_85084_(); ty++) {
								// Integer division picks the band (0, 1 or 2), and dividing by 2
								// gives 0, 0.5 or 1. The first, wettest band gets texel(0) and the
								// last gets texel(1).
								int texel = com.brarira.cruor.client.SpecularMaps.texel(ty / bandHeight / (BANDS - 1f));
								for (int tx = 0; tx < albedo.m_84982_(); tx++)
									specular.m_84988_(tx, ty, albedo.m_84985_(tx, ty) >>> 24 == 0 ? 0 : texel);
							}
						}));
				flat = id;
				flatWidth = outW;
				flatHeight = outH;
				// These scales are only set on success; after a failure they stay 1, so flatU and
				// flatV leave UVs unchanged for the source texture.
				flatScaleU = (float) w / outW;
				flatScaleV = (float) h / outH;
			} catch (Exception e) {
				// Empties levels so flatLevel returns false for every sprite after a failed build.
				levels.clear();
				Cruor.LOGGER.warn("Couldn't make the flat stain atlas from {}: {}", texture, e.getMessage());
			}
			return flat;
		}

		/** Moves v into the band chosen by wetness: fully wet uses the first band, dry the last. */
		public float band(float v, float wet) {
			// Wetness is clamped to 0..1. Examples: wet 1 gives band 0 and v/3; wet 0.5 gives band
			// 1; wet 0 gives band 2 and (v+2)/3. The v passed in should already be a flat atlas V
			// from flatV.
			int band = Math.round((1f - Math.max(0f, Math.min(1f, wet))) * (BANDS - 1));
			return (v + band) / BANDS;
		}

		/** Source atlas UVs to flat atlas UVs. */
		public float flatU(float u) { return u * flatScaleU; }
		public float flatV(float v) { return v * flatScaleV; }

		/**
		 * Writes the flat atlas UV rectangle of the sprite's copy at the given fill level into {@code out};
		 * {@code out[0]} is NaN when nothing is filled yet. False if the sprite has no baked levels.
		 */
		public boolean flatLevel(Sprite sprite, float level, float[] out) {
			int[] at = levels.get(sprite);
			if (at == null) return false;
			// Picks the nearest baked level and caps it at the last one. Examples: level 0.5 gives
			// k = 16, the copy at index 15; level 0.01 rounds to 0, which means empty; level 1.2
			// gives k = 32.
			int k = Math.min(LEVELS, Math.round(level * LEVELS));
			if (k <= 0) { out[0] = Float.NaN; return true; }
			out[0] = (float) at[(k - 1) * 2] / flatWidth;
			out[1] = (float) at[(k - 1) * 2 + 1] / flatHeight;
			out[2] = out[0] + (float) sprite.w() / flatWidth;
			out[3] = out[1] + (float) sprite.h() / flatHeight;
			return true;
		}

		/**
		 * Draws the part of the sprite reached at {@code level} into {@code grey} at ox/oy, shading its
		 * edge as a crust.
		 */
		private void cut(com.mojang.blaze3d.platform.NativeImage atlas, com.mojang.blaze3d.platform.NativeImage grey,
						 Sprite sprite, float level, int ox, int oy) {
			// Turns the sprite's normalised UVs back into texel coordinates in the source atlas.
			int sx = Math.round(sprite.u0() * width), sy = Math.round(sprite.v0() * height);
			for (int ty = 0; ty < sprite.h(); ty++) {
				for (int tx = 0; tx < sprite.w(); tx++) {
					if (!reached(atlas, sprite, sx, sy, tx, ty, level)) continue;
					int texel = atlas.m_84985_(sx + tx, sy + ty);
					// The second byte holds the fill order, from 0 to 1. inward converts how far
					// the level has passed this texel into texels, using spread. With spread 16,
					// level 0.5 and order 0.45, inward is 0.8.
					float order = ((texel >> 8) & 0xFF) / 255f;
					float inward = (level - order) * spread;
					float shade = (texel & 0xFF) / 255f;
					float alpha = (texel >>> 24) / 255f;

					// Smooth style fades in at the edge; pixel style gets a darker rim and a lighter line inside it.
					float crust = 1f;
					if (!pixel) {
						// Example: inward 0.8 multiplies alpha by 0.53 and gives a crust of 0.87.
						// Texels 3 or more texels inside are drawn at full shade.
						alpha *= Math.min(1f, Math.max(0f, inward / 1.5f));
						crust = 0.82f + 0.18f * Math.min(1f, Math.max(0f, inward / 3f));
					} else if (inward < 1f) {
						// Inside the first texel of the edge, a texel whose left or upper
						// neighbour is unfilled gets the lighter 0.9 rim. Other rim texels get
						// 0.8.
						boolean lit = !reached(atlas, sprite, sx, sy, tx - 1, ty, level)
								|| !reached(atlas, sprite, sx, sy, tx, ty - 1, level);
						crust = lit ? 0.9f : 0.8f;
					} else if (inward < 2f && (!reached(atlas, sprite, sx, sy, tx - 2, ty, level)
							|| !reached(atlas, sprite, sx, sy, tx, ty - 2, level))) {
						// A texel one step further in, with an unfilled texel two steps left or
						// up, becomes slightly brighter, forming the inner highlight line.
						crust = 1.06f;
					}
					grey.m_84988_(ox + tx, oy + ty, grey(Math.round(alpha * 255f) << 24, shade * 255f * 1.6f * crust));
				}
			}
		}

		private static boolean reached(com.mojang.blaze3d.platform.NativeImage atlas, Sprite sprite,
									   int sx, int sy, int tx, int ty, float level) {
			if (tx < 0 || ty < 0 || tx >= sprite.w() || ty >= sprite.h()) return false;
			int px = atlas.m_84985_(sx + tx, sy + ty);
			// Texels outside the sprite rectangle, or with alpha of 1 or less, never count as
			// reached, so the sprite's border acts as an edge.
			return (px >>> 24) > 1 && ((px >> 8) & 0xFF) / 255f <= level;
		}

		private static int grey(int alpha, float shade) {
			// Clamps the shade to 0..255; for example, 200 * 1.6 = 320 becomes 255.
			int value = Math.min(255, Math.max(0, Math.round(shade)));
			return alpha | value << 16 | value << 8 | value;
		}

		/** Persistent "family:index" key of a sprite, or null if it isn't from this set. */
		public String key(Sprite sprite) {
			return keys.get(sprite);
		}

		public Sprite byKey(String key) {
			// Splits at the last colon, as in "pool:3". An unknown family, a non-numeric index or
			// an index out of range gives null.
			int colon = key.lastIndexOf(':');
			if (colon < 0) return null;
			Sprite[] list = family(key.substring(0, colon));
			try {
				int i = Integer.parseInt(key.substring(colon + 1));
				return i >= 0 && i < list.length ? list[i] : null;
			} catch (NumberFormatException e) {
				return null;
			}
		}

		public float spreadScale() {
			// Inverse of spread: it turns texels back into fill-order units, so the default spread
			// of 16 gives 0.0625.
			return 1f / spread;
		}

		public Sprite[] family(String name) {
			// Missing families give the shared empty array, so callers can test length instead of
			// null.
			return families.getOrDefault(name, EMPTY);
		}

		/** A random member of a family, or null if the family is empty. */
		public Sprite random(String name, RandomSource random) {
			Sprite[] list = family(name);
			return list.length == 0 ? null : list[random.m_188503_(list.length)];
		}

		/** The member whose {@link Sprite#size()}, in texels, is closest to {@code texels}. */
		public Sprite nearest(String name, float texels, RandomSource random) {
			Sprite[] list = family(name);
			if (list.length == 0) return null;
			float best = Float.MAX_VALUE;
			// First pass finds the smallest distance. The second pass treats anything within 0.01
			// of it as a tie, so sprites of equal size are picked evenly at random.
			for (Sprite sprite : list) best = Math.min(best, Math.abs(sprite.size() - texels));

			// pick randomly among the members that tie for closest
			List<Sprite> ties = new java.util.ArrayList<>();
			for (Sprite sprite : list)
				if (Math.abs(sprite.size() - texels) <= best + 0.01f) ties.add(sprite);
			return ties.get(random.m_188503_(ties.size()));
		}

		/** Streak with width {@code wTexels} and length {@code lTexels}: matches in both terms, thickness first. */
		public Sprite nearestStreak(String name, float wTexels, float lTexels, RandomSource random) {
			Sprite[] list = family(name);
			if (list.length == 0) return null;
			Sprite best = null;
			float bestScore = Float.MAX_VALUE;
			for (Sprite sprite : list) {
				// Width error counts double, and random jitter of up to 0.5 varies the choice
				// between close candidates. Example: with a target of 4 by 20, a 4 by 24 streak
				// scores 4 plus jitter and a 5 by 20 streak scores 2 plus jitter.
				float score = Math.abs(sprite.size() - wTexels) * 2f + Math.abs(sprite.length() - lTexels)
						+ random.m_188501_() * 0.5f;
				if (score < bestScore) {
					bestScore = score;
					best = sprite;
				}
			}
			return best;
		}

		/** Streak whose elongation {@code length/width} is closest to the given one. */
		public Sprite nearestRatio(String name, float ratio, RandomSource random) {
			Sprite[] list = family(name);
			if (list.length == 0) return null;
			Sprite best = null;
			float bestScore = Float.MAX_VALUE;
			for (Sprite sprite : list) {
				// Size is clamped to at least 0.01 so a zero size can't divide by zero. The jitter
				// here is up to 0.3.
				float score = Math.abs(sprite.length() / Math.max(sprite.size(), 0.01f) - ratio)
						+ random.m_188501_() * 0.3f;
				if (score < bestScore) {
					bestScore = score;
					best = sprite;
				}
			}
			return best;
		}
	}

	private static final Sprite[] EMPTY = new Sprite[0];
	private final Map<Style, Set> sets = new HashMap<>();

	private StainSprites() {}

	/** The set matching the player's current art-style choice. */
	public static Set current() {
		Set set = INSTANCE.sets.get(CruorClientConfig.STYLE.get());
		// Falls back to any loaded set, in HashMap order, when the configured style failed to
		// load; it returns null if none loaded.
		return set != null ? set : INSTANCE.sets.values().stream().findFirst().orElse(null);
	}

	@Override
	public void m_6213_(ResourceManager manager) {
		// Clearing first means a style whose index is missing or unreadable has no set after this
		// reload, rather than keeping the old one.
		sets.clear();
		for (Style style : Style.values()) {
			ResourceLocation index = Cruor.id("textures/stain/" + style.file + ".json");
			Optional<Resource> resource = manager.m_213713_(index);
			if (resource.isEmpty()) {
				Cruor.LOGGER.warn("Missing stain sprite index {}", index);
				continue;
			}
			try (Reader reader = resource.get().m_215508_()) {
				sets.put(style, load(style, JsonParser.parseReader(reader).getAsJsonObject()));
			} catch (Exception e) {
				Cruor.LOGGER.warn("Couldn't read stain sprite index {}: {}", index, e.getMessage());
			}
		}
	}

	private static Set load(Style style, JsonObject json) {
		float width = GsonHelper.m_13915_(json, "width");
		float height = GsonHelper.m_13915_(json, "height");
		Map<String, Sprite[]> families = new HashMap<>();
		JsonObject sprites = GsonHelper.m_13930_(json, "sprites");
		for (Map.Entry<String, JsonElement> family : sprites.entrySet()) {
			List<Sprite> list = new java.util.ArrayList<>();
			for (JsonElement element : family.getValue().getAsJsonArray()) {
				JsonObject s = element.getAsJsonObject();
				int x = GsonHelper.m_13927_(s, "x"), y = GsonHelper.m_13927_(s, "y");
				int w = GsonHelper.m_13927_(s, "w"), h = GsonHelper.m_13927_(s, "h");
				// Width and height are floats, so the UVs are fractions of the atlas. Optional
				// fields default to a size of the larger side, a length of 0, an anchor at the
				// centre and at least one frame.
				list.add(new Sprite(x / width, y / height, w / width, h / height, w, h,
						GsonHelper.m_13820_(s, "size", Math.max(w, h)), GsonHelper.m_13820_(s, "length", 0f),
						GsonHelper.m_13820_(s, "ax", w / 2f), GsonHelper.m_13820_(s, "ay", h / 2f),
						Math.max(1, GsonHelper.m_13824_(s, "frames", 1))));
			}
			// Sorted by ascending size, which fixes each index used in persistent keys.
			list.sort(java.util.Comparator.comparingDouble(Sprite::size));
			families.put(family.getKey(), list.toArray(EMPTY));
		}
		// The atlas PNG is found next to the index under the same name. pixel defaults to false
		// and spread to 16.
		return new Set(style, Cruor.id("textures/stain/" + style.file + ".png"),
				GsonHelper.m_13855_(json, "pixel", false),
				(int) width, (int) height, GsonHelper.m_13820_(json, "spread", 16f), families);
	}
}
