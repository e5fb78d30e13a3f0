/* Stand-in for Minecraft's ProfilerFiller: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.util.profiling;

/** Named timing sections; every push is matched by a pop. */
public interface ProfilerFiller {
    void m_6180_(String name);

    void m_7238_();
}
