/* Stand-in for Forge's EventBus: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** The bus behind {@code MinecraftForge.EVENT_BUS} and each mod's bus; the host makes one with {@code new EventBus()}. */
public class EventBus implements IEventBus {
    /** One listener; {@code type} is null when only the lambda knows it. */
    private record Listener(EventPriority priority, boolean receiveCanceled, Class<?> type,
                            Consumer<Event> call, long order, Map<Class<?>, Boolean> accepts) {
    }

    private static final Comparator<Listener> ORDER =
            Comparator.comparing(Listener::priority).thenComparingLong(Listener::order);

    private volatile List<Listener> listeners = List.of();
    private long added;

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> owner = isClass ? (Class<?>) target : target.getClass();
        int found = 0;
        for (Method method : owner.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null) continue;
            boolean isStatic = Modifier.isStatic(method.getModifiers());
            if (isStatic != isClass) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must be "
                        + (isClass ? "static, as register was given a class" : "an instance method, as register was given an object"));
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take one Event argument");
            }
            method.setAccessible(true);
            Object receiver = isClass ? null : target;
            add(subscribe.priority(), subscribe.receiveCanceled(), params[0], event -> invoke(method, receiver, event));
            found++;
        }
        if (found == 0) {
            throw new IllegalArgumentException(owner.getName() + " has no @SubscribeEvent methods to register");
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        // Forge reads a lambda listener's event type when the listener is added; this stub stores
        // no type and works it out on each post instead, from whether the lambda's own cast
        // accepts the event.
        add(priority, false, null, (Consumer<Event>) consumer);
    }

    private synchronized void add(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> call) {
        List<Listener> next = new ArrayList<>(listeners);
        next.add(new Listener(priority, receiveCanceled, type, call, added++, new ConcurrentHashMap<>()));
        next.sort(ORDER);
        listeners = List.copyOf(next);
    }

    @Override
    public boolean post(Event event) {
        Class<?> eventClass = event.getClass();
        for (Listener listener : listeners) {
            if (listener.type != null && !listener.type.isInstance(event)) continue;
            if (event.isCanceled() && !listener.receiveCanceled) continue;
            if (listener.type != null) {
                listener.call.accept(event);
                continue;
            }
            // A cached false skips the listener for that event class on later posts; a
            // ClassCastException that did not come from the lambda's own cast is rethrown to the
            // poster.
            Boolean accepts = listener.accepts.get(eventClass);
            if (accepts == Boolean.FALSE) continue;
            try {
                listener.call.accept(event);
            } catch (ClassCastException e) {
                if (accepts == null && refusedByCast(e, eventClass)) {
                    listener.accepts.put(eventClass, false);
                    continue;
                }
                throw e;
            }
            listener.accepts.putIfAbsent(eventClass, true);
        }
        return event.isCanceled();
    }

    /**
     * Whether the exception is the lambda's own cast of its argument, not one thrown inside the
     * listener: lambda classes are hidden, so such a cast's top frame is this bus's post.
     */
    private static boolean refusedByCast(ClassCastException e, Class<?> eventClass) {
        String message = e.getMessage();
        if (message == null || !message.contains(eventClass.getName())) return false;
        StackTraceElement[] trace = e.getStackTrace();
        if (trace.length == 0) return false;
        String top = trace[0].getClassName();
        return top.equals(EventBus.class.getName()) || top.contains("$$Lambda");
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            throw EventBus.<RuntimeException>sneaky(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rethrows a listener's exception, checked ones included, as it is. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneaky(Throwable t) throws E {
        throw (E) t;
    }
}
