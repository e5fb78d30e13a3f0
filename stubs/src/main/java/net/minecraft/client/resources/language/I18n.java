/* Stand-in for Minecraft's I18n: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.resources.language;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** The translation keys of the en_us language files of each namespace the resources hold. */
public class I18n {
    private static ResourceManager readFrom;
    private static Set<String> read = Set.of();

    private I18n() {
    }

    /** Whether a translation exists for the key. */
    public static boolean m_118936_(String key) {
        return keys().contains(key);
    }

    /** The keys, read again whenever the client's resource manager is another one. */
    private static synchronized Set<String> keys() {
        Minecraft minecraft = Minecraft.m_91087_();
        ResourceManager resources = minecraft == null ? null : minecraft.m_91098_();
        if (resources == readFrom) {
            return read;
        }
        Set<String> keys = new HashSet<>();
        readFrom = resources;
        read = keys;
        if (resources == null) {
            return keys;
        }
        for (Resource file : resources.m_214159_("lang", id -> id.m_135815_().equals("lang/en_us.json")).values()) {
            try (Reader reader = file.m_215508_()) {
                JsonObject lang = JsonParser.parseReader(reader).getAsJsonObject();
                keys.addAll(lang.keySet());
            } catch (IOException | RuntimeException e) {
                // A broken language file adds nothing.
            }
        }
        return keys;
    }
}
