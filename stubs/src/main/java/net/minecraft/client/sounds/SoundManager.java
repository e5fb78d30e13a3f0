/* Stand-in for Minecraft's SoundManager: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.sounds;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Plays nothing: it records what was played, and knows the sounds that sounds.json files name. */
public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void m_120367_(SoundInstance sound) {
        played.add(sound);
    }

    /** The ids of the sound events defined by the sounds.json of each namespace the resources hold. */
    public Collection<ResourceLocation> m_120354_() {
        Set<ResourceLocation> sounds = new TreeSet<>((a, b) -> a.toString().compareTo(b.toString()));
        Minecraft minecraft = Minecraft.m_91087_();
        ResourceManager resources = minecraft == null ? null : minecraft.m_91098_();
        if (resources == null) {
            return sounds;
        }
        for (Map.Entry<ResourceLocation, Resource> file
                : resources.m_214159_("", id -> id.m_135815_().equals("sounds.json")).entrySet()) {
            try (Reader reader = file.getValue().m_215508_()) {
                JsonObject events = JsonParser.parseReader(reader).getAsJsonObject();
                for (String event : events.keySet()) {
                    sounds.add(new ResourceLocation(file.getKey().m_135827_(), event));
                }
            } catch (IOException | RuntimeException e) {
                // A broken sounds.json adds nothing.
            }
        }
        return sounds;
    }

    /** Host hook: the sounds played so far, oldest first. */
    public List<SoundInstance> played() {
        return new ArrayList<>(played);
    }
}
