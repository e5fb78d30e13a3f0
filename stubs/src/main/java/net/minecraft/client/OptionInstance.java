/* Stand-in for Minecraft's OptionInstance: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client;

/** One client option's value (named as the dev scripts call it). */
public class OptionInstance<T> {
    private T value;

    OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
