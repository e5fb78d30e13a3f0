/* Stand-in for Forge's SubscribeEvent: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.eventbus.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a one-argument method that {@link IEventBus#register(Object)} turns into a listener. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
    EventPriority priority() default EventPriority.NORMAL;

    /** Whether the method still hears the event after an earlier listener cancelled it. */
    boolean receiveCanceled() default false;
}
