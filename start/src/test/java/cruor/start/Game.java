package cruor.start;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

/**
 * The one started game of a test class: the host's singletons allow one per process, so each test
 * class runs in a JVM of its own (start/pom.xml).
 */
final class Game {
    static final Start START;
    /** The mod's log, which slf4j-simple writes to standard error, as the game's console shows it. */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    static {
        System.setErr(new PrintStream(LOG, true));
        try {
            START = new Start(Files.createTempDirectory("cruor"));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Game() {
    }

    /** Runs typed lines in order and returns all that came back. */
    static String run(String... lines) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(START.run(line));
        return out.toString();
    }

    /** What the mod logged so far. */
    static String log() {
        return LOG.toString();
    }

    /** Whether the game wrote this file into the screenshots folder of its game directory. */
    static boolean shot(String name) {
        return Files.exists(START.dir.resolve("screenshots").resolve(name));
    }

    /** A fresh zombie and player, healed, in their places, and no blood anywhere. */
    static void reset() throws Exception {
        START.mob.m_21153_(20);
        START.serverPlayer.m_21153_(20);
        START.mob.m_6034_(2, 64, 0);
        START.serverPlayer.m_6034_(0, 64, 0);
        run("tick", "/cruor clear");
    }
}
