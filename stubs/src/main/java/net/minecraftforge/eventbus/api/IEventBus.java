/* Stand-in for Forge's IEventBus: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** An event bus: listeners are called in priority order, and in registration order within one priority. */
public interface IEventBus {
    /**
     * Registers every {@link SubscribeEvent} method: the static ones of a {@code Class}, or the
     * instance methods of any other object. Each takes one argument, the event type it hears.
     */
    void register(Object target);

    /**
     * Adds a listener whose event type is the lambda's parameter type. That type cannot be read
     * from the lambda, so the bus learns it on post: an event the lambda's cast refuses is not its type.
     */
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

    /** Calls the listeners of the event's type; returns whether the event ended cancelled. */
    boolean post(Event event);
}
