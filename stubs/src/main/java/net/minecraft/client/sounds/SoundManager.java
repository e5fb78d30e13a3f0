/* Stand-in for Minecraft's SoundManager: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.sounds;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** Plays nothing: it records what was played, and knows the sounds that sounds.json files name. */
public class SoundManager {
    private static final String[] NAMESPACES = {"minecraft", "cruor"};

    private final List<SoundInstance> played = new ArrayList<>();

    public void m_120367_(SoundInstance sound) {
        played.add(sound);
    }

    /** The ids of the sound events defined by the sounds.json of each namespace. */
    public Collection<ResourceLocation> m_120354_() {
        Set<ResourceLocation> sounds = new TreeSet<>((a, b) -> a.toString().compareTo(b.toString()));
        Minecraft minecraft = Minecraft.m_91087_();
        ResourceManager resources = minecraft == null ? null : minecraft.m_91098_();
        if (resources == null) {
            return sounds;
        }
        for (String namespace : NAMESPACES) {
            ResourceLocation file = new ResourceLocation(namespace, "sounds.json");
            if (resources.m_213713_(file).isEmpty()) {
                continue;
            }
            try (InputStream in = resources.m_215595_(file);
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonObject events = JsonParser.parseReader(reader).getAsJsonObject();
                for (String event : events.keySet()) {
                    sounds.add(new ResourceLocation(namespace, event));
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
