/* Stand-in for Minecraft's Component: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.network.chat;

/** A piece of chat or GUI text. No language files are loaded: a translatable text shows its fallback, else its key. */
public interface Component {
    /** The plain text. */
    String getString();

    /** A changeable copy. */
    MutableComponent m_6881_();

    /** Literal text. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, null, new Object[0]);
    }

    /** Translatable text (shown as its key). */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, null, new Object[0]);
    }

    /** Translatable text with a fallback (shown as the fallback filled with the arguments). */
    static MutableComponent m_264642_(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args == null ? new Object[0] : args.clone());
    }
}
