/*
 * Opens the debug screen once after a hit, closes it with a second "debug" line, and checks that
 * the three lines right after the first line starting with "E: " equal ClientBlood.stats(), in
 * order.
 */
package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brarira.cruor.client.ClientBlood;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 17: the debug screen shows Cruor's lines right after the entity line. */
class DebugScreenTest {
    @Test
    void cruorLinesFollowTheEntityLine() throws Exception {
        Game.reset();
        Game.run("damage 6 sword", "tick");
        List<String> lines = List.of(Game.run("debug").split("\n"));
        assertEquals("debug screen closed\n", Game.run("debug"));
        int entity = lines.indexOf(lines.stream().filter(line -> line.startsWith("E: ")).findFirst().orElseThrow());
        assertEquals(ClientBlood.stats(), lines.subList(entity + 1, entity + 4));
    }
}
