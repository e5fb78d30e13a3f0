package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 24: PerfTest times its three phases into cruor_perf_vanilla.txt; GlProbe dumps under gltest. */
class PerfScriptTest {
    static {
        System.setProperty("cruor.perftest", "true");
        System.setProperty("cruor.gltest", "true");
    }

    @Test
    void runsToItsEnd() throws Exception {
        assertTrue(Game.run("tick 1600").endsWith("the game stopped\n"));
        assertTrue(Game.shot("cruor_perf_vanilla_1400.png"));
        assertTrue(Files.exists(Game.START.dir.resolve("cruor_dump_t961_stain.glsl")));
        // Every phase timed the ticks, and the hits on the summoned husks landed drops.
        String report = Files.readString(Game.START.dir.resolve("cruor_perf_vanilla.txt"));
        assertEquals(3, report.lines().filter(l -> l.startsWith("tick (all)") && !l.endsWith(" 0")).count());
        assertTrue(report.lines().anyMatch(l -> l.startsWith("  drops landing") && !l.endsWith(" 0")));
    }
}
