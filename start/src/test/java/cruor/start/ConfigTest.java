/*
 * Drives the mod's config screen with typed lines and checks both the live CruorConfig values and
 * what reaches the common config file. After each test the common file is deleted and every
 * registered config is loaded again from its folder, so a value typed in one test does not carry
 * into the next.
 */
package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.CruorConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 15: the config files under the game directory and the config screen from the mod list. */
class ConfigTest {
    private static final Path COMMON = Game.START.dir.resolve("config/cruor-common.toml");

    @AfterEach
    void defaults() throws Exception {
        Game.START.mc.m_91152_(null);
        Files.deleteIfExists(COMMON);
        for (ModConfig config : ModLoadingContext.get().getConfigs()) config.load(COMMON.getParent());
    }

    @Test
    void doneOnTheScreenSavesTheTypedValue() throws Exception {
        assertTrue(Files.isRegularFile(COMMON.resolveSibling("cruor-client.toml")));
        Game.run("config", "click common settings", "click server", "type send range 100", "done");
        assertEquals(100, CruorConfig.SEND_RANGE.get());
        assertTrue(Files.readString(COMMON).contains("send_range = 100"));
    }

    @Test
    void anInvalidNumberKeepsDoneDisabled() throws Exception {
        Game.run("config", "click common settings", "click server");
        // The output wraps a rejected field in braces with "(red)" and shows a disabled button as
        // "(off)"; Done only shows plainly again, with its trailing space, once both fields hold
        // valid numbers.
        assertTrue(Game.run("type send range 1000").contains("{1000}(red)"));
        assertTrue(Game.run("type min damage abc").contains("[Done](off)"));
        assertTrue(Game.run("done").startsWith("can't press it"));
        assertTrue(Game.run("type send range 100", "type min damage 1").contains("[Done] "));
    }

    @Test
    void doneSavesNothingWhenNothingChanged() throws Exception {
        // Two clicks put send hits back to its loaded value, so deleting the file and then
        // pressing Done shows whether Done writes anything when nothing differs.
        Game.run("config", "click common settings", "click server", "click send hits", "click send hits");
        Files.delete(COMMON);
        Game.run("done");
        assertFalse(Files.exists(COMMON));
    }
}
