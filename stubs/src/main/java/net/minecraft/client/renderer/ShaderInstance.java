/* Stand-in for Minecraft's ShaderInstance: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * A shader program that is never compiled: its definition {@code shaders/core/<name>.json} is
 * read for the uniforms it declares, whose values are then only kept.
 */
public class ShaderInstance {
    private final String name;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    public ShaderInstance(ResourceProvider resources, ResourceLocation location, VertexFormat format)
            throws IOException {
        this.name = location.m_135815_();
        ResourceLocation definition = new ResourceLocation(location.m_135827_(),
                "shaders/core/" + location.m_135815_() + ".json");
        try (InputStream in = resources.m_215595_(definition);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray declared = json.has("uniforms") ? json.getAsJsonArray("uniforms") : new JsonArray();
            for (JsonElement element : declared) {
                JsonObject uniform = element.getAsJsonObject();
                String uniformName = uniform.get("name").getAsString();
                JsonArray values = uniform.has("values") ? uniform.getAsJsonArray("values") : new JsonArray();
                float[] defaults = new float[values.size()];
                for (int i = 0; i < defaults.length; i++) {
                    defaults[i] = values.get(i).getAsFloat();
                }
                uniforms.put(uniformName, new Uniform(uniformName, defaults));
            }
        } catch (JsonParseException | IllegalStateException | NullPointerException e) {
            throw new IOException("Invalid shader definition " + definition + ": " + e.getMessage(), e);
        }
    }

    /** The named uniform, or null when the shader declares none by that name. */
    public Uniform m_173356_(String uniform) {
        return uniforms.get(uniform);
    }

    public String m_173365_() {
        return name;
    }

    /** The GL program id; no program is made here (named as the dev scripts call it). */
    public int getId() {
        return 0;
    }
}
