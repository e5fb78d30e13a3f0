/*
 * Maps living entities and entity type ids to BloodType values and recolours them for the
 * configured palette. Reloading resources rebuilds three sources from the blood_types JSON files:
 * types by name, by exact entity type and by entity tag. A lookup tries the config blacklist, then
 * the exact type, then tags in load order, then a fallback picked from the entity's tags and mob
 * type, and it caches the answer per entity type. The public of and red methods pass every answer
 * through palette, which swaps red and rotten blood for the palette colours and caches those
 * copies until the palette changes. All state lives in the single INSTANCE.
 */
package com.brarira.cruor.client.blood;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brarira.cruor.Cruor;
import com.brarira.cruor.CruorClientConfig;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public final class BloodTypes implements ResourceManagerReloadListener {

    public static final BloodTypes INSTANCE = new BloodTypes();

    /**
     * Filled by reload and load; "none" and "red" are re-seeded first on every reload, so a JSON
     * file with the same name replaces them.
     */
    private final Map<String, BloodType> byName = new HashMap<>();
    private final Map<EntityType<?>, BloodType> byEntity = new HashMap<>();
    /**
     * A list rather than a map, so tag entries keep file load order and the first tag an entity
     * type matches wins.
     */
    private final List<Map.Entry<TagKey<EntityType<?>>, BloodType>> byTag = new ArrayList<>();

    /**
     * Per-type answer cache keyed by identity; it is emptied on reload, when the blacklist setting
     * changes, and by clearCache.
     */
    private final Map<EntityType<?>, BloodType> resolved = new IdentityHashMap<>();

    /**
     * Palette copies by type name, valid only for the palette state recorded in paletteKey.
     */
    private final Map<String, BloodType> recoloured = new HashMap<>();
    private String paletteKey = "";

    /**
     * Snapshot of the blacklist setting that the resolved cache was built against.
     */
    private List<String> blacklist = List.of();

    private BloodTypes() {}

    public static BloodType of(LivingEntity entity) {
        return INSTANCE.palette(INSTANCE.lookup(entity));
    }

    /**
     * Returns null for a null id or one that gives no entity type; otherwise a type with no match
     * falls back by creating an entity in level.
     */
    public static BloodType of(String typeId, Level level) {
        EntityType<?> type = typeId == null ? null : EntityType.m_20632_(typeId).orElse(null);
        return type == null ? null : INSTANCE.palette(INSTANCE.lookup(type, () -> INSTANCE.fallback(type, level)));
    }

    /**
     * Prefers a JSON-defined "red" over the built-in one.
     */
    public static BloodType red() {
        return INSTANCE.palette(INSTANCE.byName.getOrDefault("red", BloodType.RED));
    }

    private BloodType palette(BloodType type) {
        CruorClientConfig.Palette palette = CruorClientConfig.PALETTE.get();
        // Only bleeding types named "red" or "rotten" are recoloured; NATURAL keeps every type as
        // loaded.
        if (palette == CruorClientConfig.Palette.NATURAL
                || !type.bleeds() || (!type.name().equals("red") && !type.name().equals("rotten"))) {
            return type;
        }
        int color = palette.color;
        int dried = palette.dried;
        if (palette == CruorClientConfig.Palette.CUSTOM) {
            // Unreadable custom colour text falls back to 0x2A6FB0, and an unreadable dried colour
            // falls back to the darkened custom colour.
            color = parseColor(CruorClientConfig.CUSTOM_COLOR.get(), 0x2A6FB0);
            dried = parseColor(CruorClientConfig.CUSTOM_DRIED.get(), darken(color));
        }
        // Changing the palette or either colour changes this key and empties the copies built for
        // the old one.
        String key = palette.name() + color + "/" + dried;
        if (!key.equals(paletteKey)) {
            recoloured.clear();
            paletteKey = key;
        }
        // Final copies so the lambda below can capture them.
        int fresh = color;
        int old = dried;

        // Rotten blood is a darker shade of the palette colour.
        float shade = type.name().equals("rotten") ? 0.75F : 1F;
        // For example, with fresh colour 0x8E1111 a rotten copy gets scale(0x8E1111, 0.75) =
        // 0x6A0C0C; amount and flows are taken from the source type.
        return recoloured.computeIfAbsent(type.name(),
                name -> new BloodType(name, scale(fresh, shade), scale(old, shade), type.amount(), true, type.flows()));
    }

    private BloodType lookup(LivingEntity entity) {
        return lookup(entity.m_6095_(), () -> fallback(entity));
    }

    private BloodType lookup(EntityType<?> entityType, Supplier<BloodType> fallback) {
        // Comparing with the last snapshot lets a live config edit take effect on the next lookup
        // without a reload.
        List<? extends String> current = CruorClientConfig.ENTITY_BLACKLIST.get();
        if (!current.equals(blacklist)) {
            resolved.clear();
            blacklist = List.copyOf(current);
        }
        BloodType cached = resolved.get(entityType);
        if (cached != null) {
            return cached;
        }

        // A blacklisted type gets NONE even if a file names it, and exact entries beat tag
        // entries.
        BloodType type = blacklisted(entityType) ? BloodType.NONE : byEntity.get(entityType);
        if (type == null) {
            for (Map.Entry<TagKey<EntityType<?>>, BloodType> entry : byTag) {
                if (entityType.m_204039_(entry.getKey())) {
                    type = entry.getValue();
                    break;
                }
            }
        }
        // The fallback is built only on a cache miss, which matters for the level variant because
        // it creates an entity.
        if (type == null) {
            type = fallback.get();
        }
        // Every answer, fallback included, is cached, so a fallback runs at most once per type
        // until the cache is cleared.
        resolved.put(entityType, type);
        return type;
    }

    private boolean blacklisted(EntityType<?> entityType) {
        String id = EntityType.m_20613_(entityType).toString();
        for (String entry : blacklist) {
            String text = entry.trim();
            // Entries are trimmed; a leading "#" marks a tag, and any other text must equal this
            // type's id text exactly.
            if (text.startsWith("#")) {
                // A tag name that cannot be parsed is skipped rather than failing the check.
                ResourceLocation tag = ResourceLocation.m_135820_(text.substring(1));
                if (tag != null && entityType.m_204039_(TagKey.m_203882_(Registries.f_256939_, tag))) {
                    return true;
                }
            } else if (text.equals(id)) {
                return true;
            }
        }
        return false;
    }

    private BloodType fallback(EntityType<?> type, Level level) {
        // Types carrying the f_13120_ entity tag get NONE before any entity is created.
        if (type.m_204039_(EntityTypeTags.f_13120_)) {
            return BloodType.NONE;
        }
        try {
            if (type.m_20615_(level) instanceof LivingEntity living) {
                return fallback(living);
            }
        } catch (RuntimeException ignored) {
            // The entity could not be created; use the default blood.
        }
        return byName.getOrDefault("red", BloodType.RED);
    }

    private BloodType fallback(LivingEntity entity) {
        if (entity.m_6095_().m_204039_(EntityTypeTags.f_13120_)) {
            return BloodType.NONE;
        }
        MobType mobType = entity.m_6336_();
        // Two mob types map to the "rotten" and "ichor" names, which exist only if a JSON file
        // defines them; otherwise red is used.
        if (mobType == MobType.f_21641_) {
            return byName.getOrDefault("rotten", BloodType.RED);
        }
        if (mobType == MobType.f_21642_) {
            return byName.getOrDefault("ichor", BloodType.RED);
        }
        return byName.getOrDefault("red", BloodType.RED);
    }

    @Override
    public void m_6213_(ResourceManager manager) {
        // Everything derived from the old files is dropped before reading, so a removed file stops
        // applying.
        byName.clear();
        byEntity.clear();
        byTag.clear();
        resolved.clear();
        recoloured.clear();
        byName.put("none", BloodType.NONE);
        byName.put("red", BloodType.RED);

        // Each .json under blood_types is read on its own; a file that fails to parse, lacks a
        // name or has a bad colour is logged and skipped while the rest still load.
        Map<ResourceLocation, Resource> files = manager.m_214159_("blood_types", path -> path.m_135815_().endsWith(".json"));
        for (Map.Entry<ResourceLocation, Resource> file : files.entrySet()) {
            try (Reader reader = file.getValue().m_215508_()) {
                load(JsonParser.parseReader(reader).getAsJsonObject());
            } catch (Exception e) {
                Cruor.LOGGER.warn("Couldn't read blood type {}: {}", file.getKey(), e.getMessage());
            }
        }
    }

    private void load(JsonObject json) {
        String name = GsonHelper.m_13906_(json, "name");
        BloodType type;
        // bleeds defaults to true, color to "#7A0A0A" and amount to 1.0; a non-bleeding type
        // ignores every colour field.
        if (GsonHelper.m_13855_(json, "bleeds", true)) {
            int color = parseColor(GsonHelper.m_13851_(json, "color", "#7A0A0A"));
            // Without "dried" the dried colour is derived, so 0x7A0A0A darkens to 0x390805.
            int dried = json.has("dried") ? parseColor(GsonHelper.m_13906_(json, "dried")) : darken(color);
            type = new BloodType(name, color, dried, GsonHelper.m_13820_(json, "amount", 1.0F),
                    true, GsonHelper.m_13855_(json, "flows", true));
        } else {
            type = new BloodType(name, 0, 0, 0, false);
        }
        // A later file with the same name replaces the earlier type, but the entity and tag
        // entries from both files stay.
        byName.put(name, type);

        JsonArray entities = GsonHelper.m_13832_(json, "entities", new JsonArray());
        for (JsonElement element : entities) {
            String id = element.getAsString();
            // "#" entries become tag entries; a tag that cannot be parsed is dropped without a
            // warning.
            if (id.startsWith("#")) {
                ResourceLocation tag = ResourceLocation.m_135820_(id.substring(1));
                if (tag != null) {
                    byTag.add(Map.entry(TagKey.m_203882_(Registries.f_256939_, tag), type));
                }
                continue;
            }
            ResourceLocation key = ResourceLocation.m_135820_(id);
            // Plain ids that cannot be parsed or are not registered are ignored; a later file
            // naming the same entity overrides the earlier one.
            if (key != null && ForgeRegistries.ENTITY_TYPES.containsKey(key)) {
                byEntity.put(ForgeRegistries.ENTITY_TYPES.getValue(key), type);
            }
        }
    }

    /**
     * Forces every entity type to be resolved again on its next lookup.
     */
    public void clearCache() {
        resolved.clear();
    }

    private static int parseColor(String hex) {
        // Accepts hex with or without "#"; the mask keeps the low 24 bits, and text that is not
        // hex throws NumberFormatException.
        return Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16) & 0x00FFFFFF;
    }

    private static int parseColor(String hex, int fallback) {
        try {
            return parseColor(hex.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Multiplies each channel by shade and caps it at 255; for example, 0x8E1111 at 0.75 gives
     * 0x6A0C0C, and a shade above 1 brightens up to the cap.
     */
    public static int scale(int color, float shade) {
        return Math.min(255, (int) (((color >> 16) & 0xFF) * shade)) << 16
                | Math.min(255, (int) (((color >> 8) & 0xFF) * shade)) << 8
                | Math.min(255, (int) ((color & 0xFF) * shade));
    }

    /**
     * Keeps 35% of each channel plus a small offset per channel; the largest result is 255 × 0.35
     * + 14.4 ≈ 103, so channels never spill into each other.
     */
    private static int darken(int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        r = (int) (r * 0.35F + 14.400001F);
        g = (int) (g * 0.35F + 4.8F);
        b = (int) (b * 0.35F + 2.4F);
        return r << 16 | g << 8 | b;
    }
}
