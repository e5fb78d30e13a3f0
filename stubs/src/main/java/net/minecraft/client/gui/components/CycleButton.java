/* Stand-in for Minecraft's CycleButton: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/** A button that steps through a list of values, one per press, and reports each new value. */
public class CycleButton<T> extends AbstractButton {
    private final Component label;
    private final List<T> values;
    private final Function<T, Component> stringifier;
    private final OnValueChange<T> onValueChange;
    private final boolean onlyValue;
    private int index;

    private CycleButton(int x, int y, int width, int height, Component label, List<T> values, int index,
                        Function<T, Component> stringifier, OnValueChange<T> onValueChange, boolean onlyValue) {
        super(x, y, width, height, label);
        this.label = label;
        this.values = values;
        this.index = index;
        this.stringifier = stringifier;
        this.onValueChange = onValueChange;
        this.onlyValue = onlyValue;
        m_93666_(message());
    }

    public static <T> Builder<T> m_168894_(Function<T, Component> stringifier) {
        return new Builder<>(stringifier);
    }

    /** A button for a boolean, showing ON or OFF. */
    public static Builder<Boolean> m_168916_(boolean initial) {
        // Shows literal ON and OFF text here, where the game's button uses its translated option
        // labels.
        return new Builder<Boolean>(on -> Component.m_237113_(on ? "ON" : "OFF"))
                .m_232502_(List.of(Boolean.TRUE, Boolean.FALSE))
                .m_168948_(initial);
    }

    @Override
    public void m_5691_() {
        if (values.isEmpty()) {
            return;
        }
        // Always steps forward in this stub; the game's button steps backward while Shift is held.
        index = (index + 1) % values.size();
        T value = values.get(index);
        m_93666_(message());
        onValueChange.m_168965_(this, value);
    }

    public T m_168883_() {
        return values.isEmpty() ? null : values.get(index);
    }

    private Component message() {
        T value = m_168883_();
        Component shown = value == null ? Component.m_237113_("") : stringifier.apply(value);
        return onlyValue ? shown : Component.m_237113_(label.getString() + ": " + shown.getString());
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void m_168965_(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> stringifier;
        private List<T> values = List.of();
        private T initial;
        private boolean onlyValue;

        public Builder(Function<T, Component> stringifier) {
            this.stringifier = stringifier;
        }

        public Builder<T> m_232502_(Collection<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        public Builder<T> m_168948_(T initial) {
            this.initial = initial;
            return this;
        }

        public Builder<T> m_168929_() {
            this.onlyValue = true;
            return this;
        }

        public CycleButton<T> m_168936_(int x, int y, int width, int height, Component label,
                                        OnValueChange<T> onValueChange) {
            // With no values this stub still builds a button, one that ignores presses and shows
            // empty text; the game's builder throws instead.
            List<T> list = new ArrayList<>(values);
            int index = Math.max(0, list.indexOf(initial));
            if (initial != null && !list.contains(initial)) {
                list.add(0, initial);
                index = 0;
            }
            return new CycleButton<>(x, y, width, height, label, list, index, stringifier, onValueChange, onlyValue);
        }
    }
}
