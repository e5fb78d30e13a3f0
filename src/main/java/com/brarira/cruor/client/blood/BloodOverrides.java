package com.brarira.cruor.client.blood;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

/**
 * The config-driven overrides: the colour, type, amount and flow of blood, set by
 * entity, by mod, by tag, or by blood type.
 */
public final class BloodOverrides {

	/** What an override's target names. */
	public enum Kind {ENTITY, MOD, TAG, TYPE}

	/**
	 * One parsed line of the config.
	 *
	 * <p>Any part may be missing, and only the parts that are set are applied.
	 *
	 * @param color  {@code -1} when the line sets no colour of its own
	 * @param dried  {@code -1} when unset, in which case it is darkened from the colour
	 * @param amount {@link Float#NaN} when unset
	 * @param flows  {@code null} when unset
	 */
	public record Entry(Kind kind, String target, String typeName, int color, int dried, float amount,
						Boolean flows) {

		/**
		 * Parsed colours are masked to 0 to 0xFFFFFF, so the -1 that means "unset" never clashes
		 * with a real colour.
		 */
		boolean hasColor() {
			return color >= 0;
		}

		/** Applies this override to a type, naming the result {@code name} when it sets a colour. */
		BloodType apply(BloodType type, String name) {
			// A colour replaces the whole type and marks it fixed, so the palette does not
			// recolour it again.
			if (hasColor()) {
				// A colour without an amount keeps the type's own amount, or a full one
				// when the type did not bleed.
				float scale = Float.isNaN(amount) ? (type.bleeds() ? type.amount() : 1.0F) : amount;
				// A type that did not bleed flows once it is given a colour, unless told otherwise.
				boolean flowing = flows != null ? flows : (!type.bleeds() || type.flows());
				return new BloodType(name, color,
						dried >= 0 ? dried : BloodTypes.darken(color), scale, true, flowing, true);
			}
			// Without a colour, only the amount and the flow of a bleeding type are tuned. A type
			// that does not bleed is returned as it is.
			if (type.bleeds() && (!Float.isNaN(amount) || flows != null)) {
				return new BloodType(type.name(), type.color(), type.dried(),
						Float.isNaN(amount) ? type.amount() : amount, true,
						flows != null ? flows : type.flows(), type.fixed());
			}
			return type;
		}
	}

	private static final Pattern COLOR = Pattern.compile("#[0-9a-fA-F]{6}");
	/** A blood type name. */
	private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.\\-]+");

	/** What was last read, so the work is not done again while the lists stand. */
	private List<String> entitySource = List.of();
	private List<String> typeSource = List.of();

	private final Map<String, Entry> byId = new HashMap<>();
	private final Map<String, Entry> byMod = new HashMap<>();
	private final Map<String, Entry> byType = new HashMap<>();
	/** In order: the one that comes last wins. */
	private final List<Entry> byTag = new ArrayList<>();

	/**
	 * Reads the lists again, but only when they changed.
	 *
	 * @return whether they did, so that what was resolved from them is forgotten too
	 */
	public boolean update(List<? extends String> entities, List<? extends String> types) {
		// Compared by content with the saved copies, so equal lists passed again cost nothing.
		if (entities.equals(entitySource) && types.equals(typeSource)) {
			return false;
		}
		// Copied so that later changes to the caller's lists are seen as changes on the next call.
		entitySource = List.copyOf(entities);
		typeSource = List.copyOf(types);
		byId.clear();
		byMod.clear();
		byType.clear();
		byTag.clear();

		for (String line : entitySource) {
			Entry entry = parse(line, false);
			if (entry == null) {
				continue;
			}
			switch (entry.kind()) {
				// For a repeated target, the later line replaces the earlier one. Tag lines are
				// all kept, in order.
				case ENTITY -> byId.put(entry.target(), entry);
				case MOD -> byMod.put(entry.target(), entry);
				// Only TAG reaches here, since parse with typeList false never yields TYPE.
				default -> byTag.add(entry);
			}
		}
		for (String line : typeSource) {
			Entry entry = parse(line, true);
			if (entry != null) {
				byType.put(entry.target(), entry);
			}
		}
		return true;
	}

	/** The override for this entity: by id first, then by mod, then by tag. */
	public Entry forEntity(EntityType<?> type) {
		ResourceLocation id = EntityType.getKey(type);
		Entry entry = byId.get(id.toString());
		if (entry != null) {
			return entry;
		}
		entry = byMod.get(id.getNamespace());
		if (entry != null) {
			return entry;
		}
		// Tags are checked from the last line back, so a later line wins.
		for (int i = byTag.size() - 1; i >= 0; i--) {
			Entry tagged = byTag.get(i);
			ResourceLocation tag = ResourceLocation.tryParse(tagged.target());
			if (tag != null && type.is(TagKey.create(Registries.ENTITY_TYPE, tag))) {
				return tagged;
			}
		}
		return null;
	}

	/** The override for this blood type. */
	public Entry forType(String name) {
		return byType.get(name);
	}

	/**
	 * Parses one config line; a line that is malformed in any part is skipped whole.
	 *
	 * @param typeList whether the target is a {@link BloodTypes blood type's} name rather
	 *                 than an entity, a mod or a tag
	 * @return the entry, or {@code null} when the line is not a valid override
	 */
	public static Entry parse(String text, boolean typeList) {
		if (text == null) {
			return null;
		}
		String line = text.trim();
		int equals = line.indexOf('=');
		// Rejects lines with no '=' and lines with nothing before it.
		if (equals <= 0) {
			return null;
		}

		String target = line.substring(0, equals).trim();
		Kind kind;
		if (typeList) {
			if (!NAME.matcher(target).matches()) {
				return null;
			}
			kind = Kind.TYPE;
		} else if (target.startsWith("#")) {
			ResourceLocation tag = ResourceLocation.tryParse(target.substring(1));
			if (tag == null) {
				return null;
			}
			// Targets are stored in their parsed form, so "zombie" is kept as "minecraft:zombie"
			// and matches the key lookup in forEntity.
			target = tag.toString();
			kind = Kind.TAG;
		} else if (target.endsWith(":*")) {
			// "somemod:*" becomes the namespace "somemod".
			target = target.substring(0, target.length() - 2);
			if (target.isEmpty() || !ResourceLocation.isValidNamespace(target)) {
				return null;
			}
			kind = Kind.MOD;
		} else {
			ResourceLocation id = ResourceLocation.tryParse(target);
			if (id == null) {
				return null;
			}
			target = id.toString();
			kind = Kind.ENTITY;
		}

		String typeName = null;
		int color = -1;
		int dried = -1;
		float amount = Float.NaN;
		Boolean flows = null;
		boolean blood = false;
		boolean any = false;

		// Tokens are split on whitespace. "key=value" tokens set the amount or flow, and a bare
		// token is a colour or a type name. For example: "minecraft:zombie = #33aa33/#113311
		// amount=1.5 flows=false".
		for (String token : line.substring(equals + 1).trim().split("\\s+")) {
			if (token.isEmpty()) {
				continue;
			}
			any = true;
			int at = token.indexOf('=');
			if (at >= 0) {
				// Only the key is lower-cased. "flows" values are compared ignoring case.
				String key = token.substring(0, at).toLowerCase(Locale.ROOT);
				String value = token.substring(at + 1);
				if (key.equals("amount")) {
					try {
						amount = Float.parseFloat(value);
					} catch (NumberFormatException e) {
						return null;
					}
					// Written so that NaN is rejected as well.
					if (!(amount >= 0.0F && amount <= 10.0F)) {
						return null;
					}
				} else if (key.equals("flows")
						&& (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))) {
					flows = Boolean.parseBoolean(value);
				} else {
					return null;
				}
				continue;
			}
			// At most one colour or type name per line.
			if (blood) {
				return null;
			}
			blood = true;
			if (token.startsWith("#")) {
				// The form is "#fresh/#dried". The -1 limit keeps a trailing empty part, so
				// "#ff0000/" fails instead of passing as one colour.
				String[] colors = token.split("/", -1);
				if (colors.length > 2 || !COLOR.matcher(colors[0]).matches()) {
					return null;
				}
				color = Integer.parseInt(colors[0].substring(1), 16);
				if (colors.length == 2) {
					if (!COLOR.matcher(colors[1]).matches()) {
						return null;
					}
					dried = Integer.parseInt(colors[1].substring(1), 16);
				}
			} else if (typeList || !NAME.matcher(token).matches()) {
				// A blood type cannot be pointed at another type by name.
				return null;
			} else {
				typeName = token;
			}
		}
		// Nothing after the `=` is not an override.
		if (!any) {
			return null;
		}
		return new Entry(kind, target, typeName, color, dried, amount, flows);
	}
}
