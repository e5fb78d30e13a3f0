package cruor.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.client.ClientBlood;

import org.junit.jupiter.api.Test;

/** Job 24: ShaderTest lays blood before the player and shoots it with shaders on and off. */
class ShaderScriptTest {
    static {
        System.setProperty("cruor.shadertest", "true");
    }

    @Test
    void runsToItsEnd() throws Exception {
        // The script ends at tick 205 without stopping the game.
        Game.run("tick 205");
        assertTrue(Game.shot("cruor_pack.png") && Game.shot("cruor_vanilla.png"));
        assertTrue(ClientBlood.STAINS.count() > 0);
    }
}
