/*
 * Covers the shader-pack path, the compat mixin plugin's choice of which mixins to apply, and the
 * removal of a compat ticker that throws a linkage error. The static block puts iris into
 * cruor.mods before any test method here runs. The first test turns specular maps on, switches the
 * pack on and off through Game commands, and reads the maps back through the Iris API. The second
 * loads each compat mixin config from the classpath and flips the mod's loaded flag around each
 * check. The third reaches into Compat's private ticker list by reflection.
 */
package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ShaderPacks;
import com.brarira.cruor.compat.Compat;
import com.brarira.cruor.compat.CompatMixinPlugin;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.Test;

/** Job 18 (shader packs, specular maps), and the compat rules: mixin choice, broken tickers. */
class OtherModsTest {
    static {
        System.setProperty("cruor.mods", "iris");
    }

    @Test
    void packDrawsStainsThroughThePackPathAndFillsSpecularMaps() throws Exception {
        // Sixty ticks after a sword hit leave stains on the ground for the pack path to draw and
        // map.
        Game.reset();
        Game.run("damage 6 sword", "tick 60");
        // Specular is turned on before the pack, so that switching the pack on fills the maps.
        CruorClientConfig.SPECULAR.set(true);
        try {
            assertFalse(ShaderPacks.active());
            // The draw count is taken before the pack is on, so the check below sees only draws
            // the pack path added.
            long draws = VertexBuffer.drawCalls();
            // The map is the flat stain atlas's, which only the pack path makes.
            String out = Game.run("pack on");
            assertTrue(ShaderPacks.active() && VertexBuffer.drawCalls() > draws);
            // Both counts must be positive: [1-9]\d* refuses 0 and leading zeros, and (?s) lets
            // the text before them span lines.
            assertTrue(out.matches("(?s).*shader pack on: [1-9]\\d* specular maps, [1-9]\\d* glossy texels\n"), out);
            // The switch turned off while the pack is on empties the maps.
            CruorClientConfig.SPECULAR.set(false);
            // One tick has to pass after the switch before the maps are read back as empty.
            Game.run("tick");
            assertEquals(0, glossy());
        } finally {
            // The pack goes off even when an assertion fails, so later tests in the same game draw
            // without it.
            Game.run("pack off");
        }
    }

    /**
     * Scans every specular map the Iris API holds, row by row and column by column, and counts
     * each texel whose read value is nonzero.
     */
    private static int glossy() {
        int texels = 0;
        for (AbstractTexture map : IrisApi.getInstance().specularMaps.values()) {
            var pixels = ((DynamicTexture) map).m_117991_();
            for (int y = 0; y < pixels.m_85084_(); y++)
                for (int x = 0; x < pixels.m_84982_(); x++) if (pixels.m_84985_(x, y) != 0) texels++;
        }
        return texels;
    }

    @Test
    void compatMixinsApplyOnlyWithTheModTheirPackageNames() throws Exception {
        CompatMixinPlugin plugin = new CompatMixinPlugin();
        // Each id names a config resource, cruor.compat.<id>.mixins.json, whose plugin must be
        // CompatMixinPlugin.
        for (String id : List.of("ragdollified", "ragdollifiedmc", "entity_model_features")) {
            JsonObject config = JsonParser.parseReader(new InputStreamReader(
                    getClass().getResourceAsStream("/cruor.compat." + id + ".mixins.json"))).getAsJsonObject();
            assertEquals(CompatMixinPlugin.class.getName(), config.get("plugin").getAsString());
            // The loaded flag is saved and put back in the finally, so the mod list is unchanged
            // for other tests even after a failed check.
            boolean was = ModList.get().isLoaded(id);
            try {
                for (JsonElement name : config.getAsJsonArray("client")) {
                    String mixin = config.get("package").getAsString() + "." + name.getAsString();
                    // The class must exist under the config's package plus its listed name; a
                    // missing one throws ClassNotFoundException and fails the test.
                    Class.forName(mixin);
                    ModList.get().setLoaded(id, false);
                    assertFalse(plugin.shouldApplyMixin("target", mixin), mixin);
                    ModList.get().setLoaded(id, true);
                    // The legacy limb mixin then reads its target through Mixin's own service, which
                    // only the game's loader has.
                    if (!mixin.endsWith("LegacyMixin")) assertTrue(plugin.shouldApplyMixin("target", mixin), mixin);
                }
            } finally {
                ModList.get().setLoaded(id, was);
            }
        }
        // Refused are an empty segment between compat and mixin, a class placed directly under
        // compat, and a mixin package outside com.brarira.cruor.compat.
        assertFalse(plugin.shouldApplyMixin("target", "com.brarira.cruor.compat..mixin.X"));
        assertFalse(plugin.shouldApplyMixin("target", "com.brarira.cruor.compat.X"));
        assertFalse(plugin.shouldApplyMixin("target", "com.brarira.other.ragdollified.mixin.X"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void tickerThrowingLinkageErrorIsDropped() throws Exception {
        // A one-element array lets the anonymous ticker count its calls while the captured
        // variable stays effectively final.
        int[] ticks = {0};
        Compat.Ticker broken = new Compat.Ticker() {
            @Override
            public void tick(ClientLevel level, long gameTime) {
                ticks[0]++;
                throw new NoSuchMethodError("gone from the other mod");
            }

            @Override
            public void clear() {
            }
        };
        // CLIENT is private, so the broken ticker is added by reflection with setAccessible.
        Field client = Compat.class.getDeclaredField("CLIENT");
        client.setAccessible(true);
        ((List<Compat.Ticker>) client.get(null)).add(broken);
        Game.run("tick 3");
        // Three ticks give one call: after its first NoSuchMethodError the ticker is taken out of
        // the list and not called again.
        assertEquals(1, ticks[0]);
        assertFalse(((List<Compat.Ticker>) client.get(null)).contains(broken));
    }
}
