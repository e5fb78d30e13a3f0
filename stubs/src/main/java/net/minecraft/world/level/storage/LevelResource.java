/* Stand-in for Minecraft's LevelResource: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.level.storage;

/** A named place inside a world's save folder. */
public final class LevelResource {
    /** The world folder itself. */
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    /** The path relative to the world folder (host hook: the server resolves it). */
    public String m_78187_() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
