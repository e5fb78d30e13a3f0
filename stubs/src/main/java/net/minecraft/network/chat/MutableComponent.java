/* Stand-in for Minecraft's MutableComponent: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import net.minecraft.ChatFormatting;

/** A component whose style can be changed; literal or translatable. */
public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<ChatFormatting> formats = new ArrayList<>();

    MutableComponent(String literal, String key, String fallback, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    /** Adds a formatting to this component's style; returns this. */
    public MutableComponent m_130940_(ChatFormatting format) {
        formats.add(format);
        return this;
    }

    @Override
    public String getString() {
        if (literal != null) return literal;
        if (fallback == null) return key;
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
        }
        try {
            return String.format(fallback, shown);
        } catch (IllegalFormatException e) {
            return fallback;
        }
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(literal, key, fallback, args.clone());
        copy.formats.addAll(formats);
        return copy;
    }

    @Override
    public String toString() {
        return getString();
    }
}
